package com.AlteZo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A dashboard: lists the app's screens (createAdapter()) in a RecyclerView, as a list or as a grid
 * whose span count fits the screen's width.
 */
public abstract class DashboardActivity extends AndromoActivity {

    /** getLayoutStyle(): a one-column list. Any other style is a grid. */
    protected static final int LAYOUT_STYLE_LIST = 1;
    /** getDecorationType(): SelectiveDividerItemDecoration pads the list's edges. */
    protected static final int DECORATION_DIVIDER = 1;

    protected RecyclerView recyclerView;
    protected ActivityAdapter adapter;

    protected abstract ActivityAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    /** The class names of the listed screens, in the order of the items. */
    public abstract String[] getClassNamesArray(Context context);

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    /** The grid's span count when it does not follow the width. */
    protected abstract int getLayoutColumns();

    /** True: the span count is the number of spans of at least getLayoutMinSpanSize() dp that fit. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** The widest span in dp (0: no limit). */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutMinSpans();

    protected abstract boolean getShowAdsOnDashboard();

    /** True for a dashboard that is kept off other dashboards' lists. */
    protected abstract boolean isHiddenActivity();

    /** True for the dashboard the app starts with. */
    protected abstract boolean isRootDashboard();

    /** True when the toolbar offers to share the app. */
    protected abstract boolean isShareActionEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundImageEnabled()) {
            homeBinding.backgroundImage.setImageResource(getBackgroundImageDrawableId());
            homeBinding.backgroundImage.setVisibility(View.VISIBLE);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (getLayoutStyle() == LAYOUT_STYLE_LIST) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        }
        if (getDecorationType() == DECORATION_DIVIDER && getDecorationSize() > 0) {
            recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The grid's span count: getLayoutColumns(), or the spans of getLayoutMinSpanSize() dp (and at
     * most getLayoutMaxSpanSize() dp) that fit the width, kept between getLayoutMinSpans() and the
     * orientation's maximum.
     */
    int getSpanCount() {
        Configuration config = getResources().getConfiguration();
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
            if (getLayoutMaxSpanSize() > 0) {
                spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
            }
        }
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
    }

    /** The dashboard's ads load only when it shows ads. */
    @Override
    public void onDelayedAdLoad() {
        if (getShowAdsOnDashboard()) super.onDelayedAdLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isShareActionEnabled()) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.dashboard_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            startActivity(Intent.createChooser(share, getString(R.string.dashboard_share)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
