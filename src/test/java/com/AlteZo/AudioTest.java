package com.AlteZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.AlteZo.stubs.RadioServer;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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


    private static String text(Radio181753 station, int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private void click(Radio181753 station, int id) {
        station.findViewById(id).performClick();
        settle();
    }

    private void menu(Radio181753 station, int id) {
        shadowOf(station).clickMenuItem(id);
        settle();
    }

    /** Lets playback time pass. */
    private void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        services.run();
    }

    /** The row's context menu, as a long press builds it. */
    private static Menu contextMenu(Radio181753 station, int position) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        StartApp.item(list, position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem entry(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses an entry of the row's context menu. */
    private void choose(Radio181753 station, int position, int titleId) {
        MenuItem item = entry(contextMenu(station, position), app.getString(titleId));
        assertNotNull(app.getString(titleId), item);
        assertTrue(station.onContextItemSelected(item));
        settle();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String rowText(Radio181753 station, int position, int id) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        return ((TextView) StartApp.item(list, position).findViewById(id)).getText().toString();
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

    @Test
    public void controlsReachTheServiceAndTheScreenFollowsItsBroadcasts() {
        Radio181753 station = openStation().get();
        AudioService audio = services.get(AudioService.class);
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());

        click(station, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.pause).getVisibility());
        click(station, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        click(station, R.id.next);
        assertEquals("Morning Air", text(station, R.id.track_title));
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        play(Duration.ofSeconds(3));
        assertEquals("0:03", text(station, R.id.time_current));
        app.startService(new Intent("com.AlteZo.audio.action.SEEK", null, app, AudioService.class)
                .putExtra("com.AlteZo.extra.SEEK_POSITION", 6000));
        settle();
        assertEquals("0:06", text(station, R.id.time_current));
        assertTrue(audio.getPosition() >= 6000);

        click(station, R.id.prev);
        assertEquals("Stand-in Live", text(station, R.id.track_title));
        assertTrue(audio.isStreaming());
        click(station, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(app.getString(R.string.no_track), text(station, R.id.track_title));
        assertEquals("0:00", text(station, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleModesPickTheNextTrackAndAGivenTrackAutoplays() {
        Intent launch = new Intent(app, Radio181753.class).putExtra("AutoPlayTrack", 3);
        Radio181753 station = Robolectric.buildActivity(Radio181753.class, launch).setup().get();
        settle();
        AudioService audio = services.get(AudioService.class);
        assertEquals("Evening Rain", audio.getNowPlayingText());
        Context prefs = app;

        // Evening Rain (7.2 s) is the last track: repeating all goes on with the first.
        menu(station, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("REPEAT_MODE", null));
        play(Duration.ofSeconds(8));
        assertEquals("Stand-in Live", text(station, R.id.track_title));

        // Repeating one track plays Night Drive (10.8 s) again.
        menu(station, R.id.repeat_mode_single);
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 2).performClick();
        settle();
        play(Duration.ofSeconds(11));
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertTrue(audio.getPosition() < 1000);

        // Without repeat, playback ends after the last track.
        menu(station, R.id.repeat_mode_off);
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 3).performClick();
        settle();
        play(Duration.ofSeconds(8));
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(app.getString(R.string.no_track), text(station, R.id.track_title));

        // Shuffled, next is any other track.
        menu(station, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 1).performClick();
        settle();
        for (int i = 0; i < 6; i++) {
            int before = audio.getPlaylist().getCurrentIndex();
            click(station, R.id.next);
            assertNotEquals(before, audio.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void aTrackIsSharedAndSetAsRingtoneButALiveStreamIsNot() throws Exception {
        Radio181753 station = openStation().get();
        choose(station, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Air " + RadioServer.url("/tracks/morning-air.mp3"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(station, 0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose(station, 1, R.string.audio_context_menu_ringtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(RadioServer.trackBytes(RadioServer.TRACKS[0]), readAll(in));
        }
    }

    @Test
    public void aTrackIsKeptForOfflinePlayAndDeleted() {
        Radio181753 station = openStation().get();
        String uri = RadioServer.url("/tracks/morning-air.mp3");
        File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(uri));
        assertFalse(kept.exists());
        assertNull(entry(contextMenu(station, 0), app.getString(R.string.audio_context_menu_download)));

        choose(station, 1, R.string.audio_context_menu_download);
        assertTrue(kept.isFile());
        assertEquals(app.getString(R.string.audio_status_kept), rowText(station, 1, R.id.row_status));

        // Played from the kept copy.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 1).performClick();
        settle();
        assertEquals(AudioService.PlayerState.Playing, services.get(AudioService.class).getState());
        assertEquals(DataSource.toDataSource(kept.getPath()), players.get(players.size() - 1).getDataSource());

        choose(station, 1, R.string.audio_context_menu_delete);
        assertFalse(kept.exists());
        assertEquals("", rowText(station, 1, R.id.row_status));
        assertNotNull(entry(contextMenu(station, 1), app.getString(R.string.audio_context_menu_download)));
    }
}
