package com.AlteZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stations Radio181754 .. Radio181759, each run from the app's start: one test per job, looping
 * over the stations, then the branches where these stations differ.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations54Test {

    private static final List<Class<? extends Activity>> STATIONS = Arrays.asList(
            Radio181754.class, Radio181755.class, Radio181756.class,
            Radio181757.class, Radio181758.class, Radio181759.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;

    @Before
    public void startServices() {
        services = AppServices.start();
    }

    private static int titleId(Class<? extends Activity> station) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(
                station.getSimpleName() + "_activity_title", "string", "com.AlteZo");
    }

    /** Opens the station from the dashboard and lets its playlist load. */
    private <T extends Activity> T open(Class<T> station) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        StartApp.settle();
        assertTrue(station.getSimpleName(),
                StartApp.tap(dashboard.getWindow().getDecorView(), app.getString(titleId(station))));
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(station.getName(), open.getComponent().getClassName());
        T activity = Robolectric.buildActivity(station, open).setup().get();
        settle();
        return activity;
    }

    /** Runs the app's services and lets 300 ms pass (the player prepares in 200). */
    private void settle() {
        services.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        services.run();
    }

    private static String text(Activity station, int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private static String rowTitle(Activity station, int position) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        return ((TextView) StartApp.item(list, position).findViewById(R.id.row_title)).getText().toString();
    }

    private void click(Activity station, int id) {
        station.findViewById(id).performClick();
        settle();
    }

    @Test
    public void eachStationOpensFromTheDashboardListsItsExpandedPlaylistAndPlaysItsFirstTrack() {
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = open(type);
            String name = type.getSimpleName();
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            assertEquals(name, 4, list.getAdapter().getItemCount());
            assertEquals(name, "Stand-in Live", rowTitle(station, 0));
            assertEquals(name, "Morning Air", rowTitle(station, 1));
            assertEquals(name, "Night Drive", rowTitle(station, 2));
            assertEquals(name, "Evening Rain", rowTitle(station, 3));

            AudioService audio = services.get(AudioService.class);
            assertNotNull(name, audio.getPlaylist());
            assertEquals(name, AudioService.PlayerState.Playing, audio.getState());
            assertEquals(name, "Stand-in Live", audio.getNowPlayingText());
            assertEquals(name, "Stand-in Live", text(station, R.id.track_title));
            click(station, R.id.stop);
            assertEquals(name, AudioService.PlayerState.Stopped, audio.getState());
        }
    }
}
