package com.AlteZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;

    @Before
    public void startServices() throws Exception {
        services = AppServices.start();
    }

    /** Opens the station from the dashboard and lets its playlist load. */
    private ActivityController<Radio181753> openStation() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        StartApp.settle();
        assertTrue(StartApp.tap(dashboard.getWindow().getDecorView(), app.getString(R.string.Radio181753_activity_title)));
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Radio181753.class.getName(), open.getComponent().getClassName());
        ActivityController<Radio181753> station = Robolectric.buildActivity(Radio181753.class, open).setup();
        settle();
        return station;
    }

    /** Runs the app's services and lets 300 ms pass (the player prepares in 200). */
    private void settle() {
        services.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        services.run();
    }

    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) StartApp.item(list, position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void stationOpensFromTheDashboardListsItsExpandedPlaylistAndPlaysItsFirstTrack() {
        Radio181753 station = openStation().get();
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Stand-in Live", rowTitle(list, 0));
        assertEquals("Morning Air", rowTitle(list, 1));
        assertEquals("Night Drive", rowTitle(list, 2));
        assertEquals("Evening Rain", rowTitle(list, 3));
        assertEquals(PlaylistStatus.SAVED, Radio181753_PlaylistManager.readStatus(station));

        AudioService audio = services.get(AudioService.class);
        assertNotNull(audio.getPlaylist());
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals("Stand-in Live", audio.getNowPlayingText());
        assertEquals("Stand-in Live", ((TextView) station.findViewById(R.id.track_title)).getText().toString());
    }
}
