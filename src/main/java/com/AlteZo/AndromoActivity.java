package com.AlteZo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.AlteZo.binding.HomeBinding;

import java.util.Arrays;

/**
 * Base of every screen. Its layout (R.layout.x, set by the subclass's setContentView() hook) goes
 * into the app's frame (R.layout.home, bound by HomeBinding): an app bar from the theme's
 * app_bar_layout with the toolbar as the action bar, the content ad layout, the music controls stub
 * and the banner views. It offers up navigation to the parent when isParentReachable(), and calls
 * onDelayedAdLoad() once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay after onCreate before onDelayedAdLoad() runs. */
    private static final long DELAYED_AD_LOAD_MS = 1000;

    protected Toolbar toolbar;
    protected boolean useMaterialTransitions;
    protected HomeBinding homeBinding;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether an activity is reachable from its parent, the screen that lists the class
     * names of getParentClassNamesArray(), so that up navigation can lead back there. It is when
     * the activity's theme has the given style and its class is on the parent's list.
     */
    public static class AndromoHelper {
        public boolean isReachable(Activity activity, String style) {
            if (!hasThemeStyle(activity, style) || !(activity instanceof AndromoActivity)) return false;
            String[] parentClassNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return Arrays.asList(parentClassNames).contains(activity.getClass().getName());
        }
    }

    private static boolean hasThemeStyle(Activity activity, String style) {
        TypedValue value = new TypedValue();
        return activity.getTheme().resolveAttribute(R.attr.theme_style, value, true)
                && style.equals(String.valueOf(value.string));
    }

    /** Sets the screen's layout: calls setContentView(R.layout.x). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window (status bar) itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names listed by the parent screen. */
    public abstract String[] getParentClassNamesArray();

    /** True for a detail screen: up closes it and goes back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** True when the toolbar offers up navigation to the parent. */
    protected abstract boolean isParentReachable();

    /** True when the screen has an app bar with a toolbar as its action bar. */
    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useMaterialTransitions = Build.VERSION.SDK_INT >= 21 && hasThemeStyle(this, "material");
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (isParentReachable()) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    /**
     * Puts the layout into the app's frame, below the app bar and the content ad layout and above
     * the music controls.
     */
    @Override
    public void setContentView(int layoutResID) {
        View frame = getLayoutInflater().inflate(R.layout.home, null);
        homeBinding = new HomeBinding(null, frame);
        if (isToolbarEnabled()) {
            ViewStub appBar = (ViewStub) frame.findViewById(R.id.app_bar);
            appBar.setLayoutResource(ThemeUtils.getResourceId(this, R.attr.app_bar_layout));
            appBar.inflate();
        }
        ViewGroup content = (ViewGroup) homeBinding.contentAdLayout.getParent();
        View layout = getLayoutInflater().inflate(layoutResID, content, false);
        content.addView(layout, content.indexOfChild(homeBinding.contentAdLayout) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(frame);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The app bars show no image, so there is no swatch: white tells the screen to use its theme.
        onToolbarSwatchReady(Color.WHITE, Color.WHITE);
    }

    /**
     * The toolbar's colours once known: the swatch colour and its text colour, white for "no swatch,
     * use the theme".
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Runs once, a moment after onCreate; loads the screen's ads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        if (collapsingToolbar != null) collapsingToolbar.setTitle(getString(resId));
    }

    /** The options menu the screen has inflated; fillTitle: show each item's title beside its icon. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean fillTitle) {
        if (fillTitle) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                // The parent is the launcher's dashboard; CLEAR_TOP returns to the one on the task.
                Intent parent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
