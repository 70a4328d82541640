/*
 * Launches the dashboard activity through the app's launcher intent under Robolectric and checks
 * its toolbar title, the list it builds from two parallel string arrays, navigation into the first
 * listed screen and back up, and how many grid columns it picks for a few screen sizes. launch()
 * is the shared entry for the first two tests: it starts app services, resolves the launcher
 * intent, asserts that it points at the dashboard, and drives the activity through setup, so those
 * tests begin from a fully created dashboard.
 */
package com.AlteZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * The Robolectric application for the current test; its resources and package manager supply
     * the expected strings and the launcher intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Dashboard_000 launch() {
        AppServices.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest must declare the dashboard as the launcher entry, or this fails before any
        // activity is built.
        assertEquals(Dashboard_000.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and toolbar exist when the tests read them.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        StartApp.settle();
        return dashboard;
    }

    @Test
    public void startsFromTheLauncherAndListsItsItems() {
        Dashboard_000 dashboard = launch();
        assertTrue(app instanceof AndromoApplication);
        assertEquals(app.getString(R.string.Dashboard_000_activity_title), dashboard.toolbar.getTitle());

        String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        // Titles and class names are parallel arrays indexed by list position, so their lengths
        // must match before positions are compared.
        assertEquals(classes.length, titles.length);
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Each list item is compared in order with the title at the same index, e.g. item 0
        // against titles[0].
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) StartApp.item(list, i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void upLeadsFromAnOpenedScreenBackToTheDashboard() throws Exception {
        Dashboard_000 dashboard = launch();
        AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();
        // The root dashboard is not on its own list: no up there.
        assertFalse(helper.isReachable(dashboard, "material"));
        assertFalse(hasUp(dashboard));

        String title = app.getResources().getStringArray(R.array.activity_000_titles)[0];
        assertTrue(StartApp.tap(dashboard.getWindow().getDecorView(), title));
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        // Tapping the first title must start the class named at the same index, which ties the two
        // arrays together by position.
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes)[0], opened.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends AndromoActivity> type = (Class<? extends AndromoActivity>) Class.forName(opened.getComponent().getClassName());
        AndromoActivity screen = Robolectric.buildActivity(type, opened).setup().get();
        assertTrue(helper.isReachable(screen, "material"));
        assertFalse(helper.isReachable(screen, "holo"));
        assertTrue(hasUp(screen));

        // Pressing home must start the dashboard with FLAG_ACTIVITY_CLEAR_TOP, so an existing
        // dashboard is brought back with the activities above it cleared, and must finish the
        // opened screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    private static boolean hasUp(AndromoActivity screen) {
        // True when the action bar shows the up arrow, read from the DISPLAY_HOME_AS_UP bit of its
        // display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void gridSpansFitTheWidthWithinTheOrientationsLimits() {
        assertEquals(2, spans("w320dp-h480dp-port"));   // 1 span of 180dp fits; at least 2
        assertEquals(5, spans("w900dp-h480dp-land"));   // 5 fit; landscape allows 8
        assertEquals(3, spans("w900dp-h1200dp-port"));  // 5 fit; portrait allows 3
    }

    private int spans(String qualifiers) {
        // Qualifiers are set before the build, so each call creates a fresh dashboard laid out for
        // that width, height and orientation.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The cast relies on the dashboard's list using a GridLayoutManager.
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
