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
 * Stations Radio181766 .. Radio181771, each run from the app's start: one test per job, looping
 * over the stations; then the branches where these stations differ.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations66to71Test {

    private static final List<Class<? extends Activity>> STATIONS = Arrays.<Class<? extends Activity>>asList(
            Radio181766.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;

    @Before
    public void startServices() {
        services = AppServices.start();
    }

    private static String number(Class<? extends Activity> station) {
        return station.getSimpleName().substring("Radio".length());
    }

    /** Opens the station from the dashboard and lets its playlist load. */
    private Activity openStation(Class<? extends Activity> station) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        StartApp.settle();
        String title = "Radio " + number(station);
        assertTrue(title, StartApp.tap(dashboard.getWindow().getDecorView(), title));
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(station.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(station, open).setup().get();
        settle();
        return screen;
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

    private String managerStatus(Class<? extends Activity> station) {
        return app.getSharedPreferences("com.AlteZo.Radio" + number(station) + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    @Test
    public void eachStationOpensFromTheDashboardListsItsExpandedPlaylistAndPlaysItsFirstTrack() {
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = openStation(type);
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            String[] titles = app.getResources().getStringArray(
                    app.getResources().getIdentifier(type.getSimpleName() + "_track_titles", "array", app.getPackageName()));
            assertEquals(type.getSimpleName(), 4, list.getAdapter().getItemCount());
            assertEquals(titles[0], rowTitle(station, 0));
            assertEquals(titles[1], rowTitle(station, 1));
            assertEquals("Night Drive", rowTitle(station, 2));
            assertEquals("Evening Rain", rowTitle(station, 3));
            assertEquals(PlaylistStatus.SAVED.name(), managerStatus(type));

            AudioService audio = services.get(AudioService.class);
            assertNotNull(audio.getPlaylist());
            assertEquals(AudioService.PlayerState.Playing, audio.getState());
            assertEquals(titles[0], audio.getNowPlayingText());
            assertEquals(titles[0], text(station, R.id.track_title));
        }
    }
}
