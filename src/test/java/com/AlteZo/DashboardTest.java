package com.AlteZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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

    private final Application app = RuntimeEnvironment.getApplication();

    private Dashboard_000 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Dashboard_000.class.getName(), launcher.getComponent().getClassName());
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
        assertEquals(classes.length, titles.length);
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) StartApp.item(list, i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void gridSpansFitTheWidthWithinTheOrientationsLimits() {
        assertEquals(2, spans("w320dp-h480dp-port"));   // 1 span of 180dp fits; at least 2
        assertEquals(5, spans("w900dp-h480dp-land"));   // 5 fit; landscape allows 8
        assertEquals(3, spans("w900dp-h1200dp-port"));  // 5 fit; portrait allows 3
    }

    private int spans(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
