/*
 * Configures a dashboard screen that lists other activities. Overrides of DashboardActivity return
 * fixed layout, decoration and feature values, and the class names of the listed screens come from
 * the activity_000_classes string array. An item click arrives through the ItemViewHolder
 * overload, which passes the adapter position, item id and binding on to the main handler. The
 * position indexes the class-name array, and when material transitions are on, the target's theme
 * decides which transition names the tapped item's image and title are paired with. The chosen
 * class name then goes to Navigator, and the shared NavigationState is reset.
 */
package com.AlteZo;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.AlteZo.binding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingUtilsProvider, ItemClickListener {

	/*
	 * Static Fields
	 */

	private static final boolean rootDashboard = true;

	/*
	 * Fields
	 */

	private boolean sharedElementsEnabled = true;
	private boolean transitionsEnabled = true;

	// Use a persistent ItemBindingHelper instance.
	private static ItemBindingHelper itemBindingUtils = null;

	/**
	 * Shared by every instance; only isParentReachable reads it, and only on a non-root dashboard.
	 */
	private static AndromoActivity.AndromoHelper themeHelper =
			new AndromoActivity.AndromoHelper();

	/*
	 * Methods
	 */

	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		// With CLEAR_TOP, if this dashboard is already in the task, the activities above it are
		// closed rather than a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

    /**
     * Walks the view tree depth first, detaching each background drawable's callback; a null view
     * simply returns.
     */
    private void unbindDrawables(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // getChildCount is re-read on each pass, and children are removed only after the loop,
            // so the indices stay valid while recursing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

	@Override
	protected ActivityAdapter createAdapter() {
		return new ActivityAdapter(this, this, "16:9");
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	/*
	 * getBinding() logic
	 */
	public ItemBinding getBinding(ViewDataBinding viewBinding) {
		// Class.cast passes null through and throws ClassCastException for any binding that is not
		// an ItemBinding.
		return ItemBinding.class.cast(viewBinding);
	}

	// activityClassNamesArray
	@Override
	public String[] getClassNamesArray(Context context) {
        // Reads the same array as getParentClassNamesArray, but through the caller's context
        // rather than this activity's resources.
        return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected float getDecorationSize() {
		// rootDashboard is fixed at true, so this and getDecorationType both return 1.
		return (rootDashboard ? 1 : 0);
	}

	@Override
	protected int getDecorationType() {
		return (rootDashboard ? 1 : 0);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public Class<ItemBinding> getItemBindingClass() {
		return ItemBinding.class;
	}

	/*
	 * Adapter and ViewHolder
	 */

	@Override
	public ItemBindingUtils getItemBindingUtils() {

		// Initialize the ItemBindingHelper if it is null.
		if (itemBindingUtils == null) itemBindingUtils = new ItemBindingHelper();
		// The helper sits in a static field, so the first call creates it and every later call,
		// from any instance, gets the same object.
		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0;
	}

	/**
	 * Landscape allows up to 8 spans against 3 in portrait, with getLayoutMinSpans setting a floor
	 * of 2.
	 */
	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 8;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 3;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180f;
	}

	@Override
	protected int getLayoutStyle() {
		return 2;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 2;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Because isRootDashboard returns true, this is always false and the theme helper is never
		// consulted.
		return isRootDashboard() ? false : themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set the toolbar title whenever the activity is created.
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	/*
	 * Click Handling
	 */

	public void onItemClick(View view, int position, long id, ViewDataBinding binding) {

		@SuppressWarnings("unused")
		String[] activityTitlesArray = getResources().getStringArray(R.array.activity_000_titles);
		// Entries are indexed by adapter position, so the array order must match the order of the
		// dashboard items.
		final String[] activityClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);

		// Positions outside the array are ignored; for example a holder that is no longer bound
		// reports -1, and the click does nothing.
		if (position >= 0 && position < activityClassNamesArray.length) {

			final String activityClassName = activityClassNamesArray[position];
			String targetClassName;

            if (useMaterialTransitions) {

                // Initialize booleans.
                boolean collapsingToolbar = false;
                boolean showingImage = false;

                // Extract booleans from style.
                int app_bar_layout = ThemeUtils.getResourceId(
                        ThemeUtils.getThemedContext(this, activityClassName), R.attr.app_bar_layout);
                // Maps the layout to two flags: collapsing_app_bar_with_image sets both to true,
                // and any unlisted layout id falls to the default of a standard bar that shows an
                // image.
                switch (app_bar_layout) {
                    case R.layout.collapsing_app_bar_no_image:
                        collapsingToolbar = true;
                        showingImage = false;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        collapsingToolbar = true;
                        showingImage = true;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        collapsingToolbar = false;
                        showingImage = false;
                        break;
                    default:
                        collapsingToolbar = false;
                        showingImage = true;
                        break;
                }

                // Get references to views.
                ItemBinding b = (ItemBinding) binding;
                ConstraintLayout item_root_ = b.itemRoot;
                // Suffixing the item id keeps the names unique per item; id 7 gives "item_root_7".
                if (item_root_ != null) ViewCompat.setTransitionName(item_root_, "item_root_" + id);
                ImageView item_image_ = b.itemImage;
                if (item_image_ != null) ViewCompat.setTransitionName(item_image_, "item_image_" + id);

                View statusBarView = findViewById(android.R.id.statusBarBackground);
                View navigationBarView = findViewById(android.R.id.navigationBarBackground);

                // Add shared element pairs.
                List<Pair<View, String>> pairs =
                        new ArrayList<>(8);
                if (item_image_ != null) {
                    android.graphics.drawable.Drawable drawable = item_image_.getDrawable();
                    // The image is paired with "activity_image" only when the target shows an
                    // image and the drawable is not a plain ColorDrawable; a color placeholder, or
                    // a target without an image, pairs it with "app_bar_layout" instead.
                    pairs.add(Pair.create(item_image_, !(drawable instanceof ColorDrawable) && showingImage ? "activity_image" : "app_bar_layout"));
                }
                TextView item_title = b.itemTitle;
                if (item_title != null) {
                    ViewCompat.setTransitionName(item_title, "item_title_" + id);
                    // The title is paired with the name that matches the target's toolbar kind, as
                    // chosen by the switch above.
                    pairs.add(Pair.create(item_title, collapsingToolbar ? "collapsing_toolbar" : "toolbar"));
                }
                pairs.add(Pair.create(statusBarView, "android:status:background"));
                pairs.add(Pair.create(navigationBarView, "android:navigation:background"));
                pairs.add(Pair.create(toolbar, "toolbar"));
                targetClassName = activityClassNamesArray[position];
                pairs.toArray(new Pair[pairs.size()]);
            }
            else {
                targetClassName = activityClassNamesArray[position];
            }

            // The target is the same class name in both branches; the transition branch only adds
            // the naming work.
            Navigator.openActivity(this, targetClassName);
            NavigationState.pending = false;
            // Reset after each launch so that the shared navigation state begins fresh for the
            // next screen.
            NavigationState.counter = 0;
		}
	}

	@Override
	public void onItemClick(View view, ItemViewHolder viewHolder) {
		// getAdapterPosition can be -1 for a holder that is no longer bound; the bounds check in
		// the handler drops that case.
		onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}

}
