/*
 * Robolectric tests of the Radio181753 station screen, AudioService and the station's playlist
 * manager. Before each test, AppServices.start sets up the services, the radio server and the
 * player's media info. Each test drives the app through the StationScreens helpers (openStation,
 * click, menu, choose, play, settle) or through intents sent straight to the services. It then
 * checks the service's state, the screen's text, the preferences, the files and the local
 * broadcasts. The record helper turns broadcasts into short strings, so a test can compare the
 * exact order of events.
 */
package com.AlteZo;

import static com.AlteZo.StationScreens.choose;
import static com.AlteZo.StationScreens.click;
import static com.AlteZo.StationScreens.contextMenu;
import static com.AlteZo.StationScreens.cycleModeIndicators;
import static com.AlteZo.StationScreens.entry;
import static com.AlteZo.StationScreens.menu;
import static com.AlteZo.StationScreens.openStation;
import static com.AlteZo.StationScreens.play;
import static com.AlteZo.StationScreens.readAll;
import static com.AlteZo.StationScreens.rowText;
import static com.AlteZo.StationScreens.settle;
import static com.AlteZo.StationScreens.text;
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
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.AlteZo.stubs.RadioServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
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
        // Reuses the services when the same Application already has them; each new Application
        // gets its own set, with its media info registered.
        services = AppServices.start();
    }

    /**
     * Reads the title text of the row view that StartApp.item returns for that list position.
     */
    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) StartApp.item(list, position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void stationOpensFromTheDashboardListsItsExpandedPlaylistPlaysItsFirstTrackAndRefreshes() {
        // openStation returns the activity controller; get() gives the activity itself.
        Radio181753 station = openStation(Radio181753.class).get();
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // Seven rows after expansion; the titles at 0, 1, 2, 5 and 6 are checked, and the rows
        // between are not.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Stand-in Live", rowTitle(list, 0));
        assertEquals("Morning Air", rowTitle(list, 1));
        assertEquals("Bundled Tune", rowTitle(list, 2));
        assertEquals("Night Drive", rowTitle(list, 5));
        assertEquals("Evening Rain", rowTitle(list, 6));
        // SAVED means the manager wrote the expanded playlist to its file, which the reload test
        // reads back later.
        assertEquals(PlaylistStatus.SAVED, Radio181753_PlaylistManager.readStatus(station));

        AudioService audio = services.get(AudioService.class);
        assertNotNull(audio.getPlaylist());
        // Opening the station plays its first row, the live stream, so the service is Playing with
        // that title.
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals("Stand-in Live", audio.getNowPlayingText());
        assertEquals("Stand-in Live", ((TextView) station.findViewById(R.id.track_title)).getText().toString());

        // Refresh expands the playlist again, with the spinner in the menu until it is back.
        List<String> seen = record(MANAGER + "PLAYLIST_EXPANDED");
        shadowOf(station).clickMenuItem(R.id.refresh);
        // This is checked before settle, because the action view is expanded only while the
        // expansion is pending.
        assertTrue(shadowOf(station).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        settle();
        // Exactly one expansion broadcast arrives, with neither a STATUS nor a STATE extra, so it
        // is recorded as the bare last segment of the action.
        assertEquals(List.of("PLAYLIST_EXPANDED"), seen);
        assertFalse(shadowOf(station).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void controlsReachTheServiceAndTheScreenFollowsItsBroadcasts() {
        Radio181753 station = openStation(Radio181753.class).get();
        AudioService audio = services.get(AudioService.class);
        // While playing, pause is visible and play is gone; the two buttons swap with the player's
        // state.
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());

        click(station, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.pause).getVisibility());
        click(station, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        // Next moves from the live stream at index 0 to Morning Air at index 1.
        click(station, R.id.next);
        assertEquals("Morning Air", text(station, R.id.track_title));
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        // 3000 ms of play reads as 0:03 in the minutes-and-seconds form of the time view.
        play(Duration.ofSeconds(3));
        assertEquals("0:03", text(station, R.id.time_current));
        // A SEEK intent sent straight to the service rather than from a screen control; the
        // position extra is in milliseconds, so 6000 reads as 0:06.
        app.startService(new Intent("com.AlteZo.audio.action.SEEK", null, app, AudioService.class)
                .putExtra("com.AlteZo.extra.SEEK_POSITION", 6000));
        settle();
        assertEquals("0:06", text(station, R.id.time_current));
        // The check uses >= because playback may have gone on past the seek point before it runs.
        assertTrue(audio.getPosition() >= 6000);

        // Prev from index 1 goes back to the live stream at index 0, which the service reports as
        // streaming.
        click(station, R.id.prev);
        assertEquals("Stand-in Live", text(station, R.id.track_title));
        assertTrue(audio.isStreaming());
        click(station, R.id.stop);
        // Stop resets the screen: the title becomes the no_track string and the time 0:00.
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(app.getString(R.string.no_track), text(station, R.id.track_title));
        assertEquals("0:00", text(station, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleModesPickTheNextTrackAndAGivenTrackAutoplays() {
        // AutoPlayTrack 6 starts the station on its seventh row, Evening Rain, instead of the
        // first.
        Intent launch = new Intent(app, Radio181753.class).putExtra("AutoPlayTrack", 6);
        Radio181753 station = Robolectric.buildActivity(Radio181753.class, launch).setup().get();
        settle();
        AudioService audio = services.get(AudioService.class);
        assertEquals("Evening Rain", audio.getNowPlayingText());
        Context prefs = app;

        // Evening Rain (7.2 s) is the last track: repeating all goes on with the first.
        menu(station, R.id.repeat_mode_all);
        // The chosen mode is stored under its name in the com.AlteZo.AudioActivity preferences.
        assertEquals("ALL_TRACKS", prefs.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("REPEAT_MODE", null));
        // 8 s outlasts Evening Rain's 7.2 s, so the track ends and repeat-all wraps round to row
        // 0.
        play(Duration.ofSeconds(8));
        assertEquals("Stand-in Live", text(station, R.id.track_title));

        // Repeating one track plays Night Drive (10.8 s) again.
        menu(station, R.id.repeat_mode_single);
        // Clicking row 5 plays Night Drive under repeat-one.
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 5).performClick();
        settle();
        // 11 s passes Night Drive's 10.8 s end; the index is still 5 and the position is under
        // 1000 ms, so the track started over.
        play(Duration.ofSeconds(11));
        assertEquals(5, audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertTrue(audio.getPosition() < 1000);

        // Without repeat, playback ends after the last track.
        menu(station, R.id.repeat_mode_off);
        // Row 6 is the last row, so with repeat off its end stops the player instead of moving on.
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 6).performClick();
        settle();
        play(Duration.ofSeconds(8));
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals(app.getString(R.string.no_track), text(station, R.id.track_title));

        // Shuffled, next is any other track.
        menu(station, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 1).performClick();
        settle();
        // Each of the six presses must change the index; a shuffle that picked the current track
        // again would fail here.
        for (int i = 0; i < 6; i++) {
            int before = audio.getPlaylist().getCurrentIndex();
            click(station, R.id.next);
            assertNotEquals(before, audio.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleTheModes() {
        Radio181753 station = openStation(Radio181753.class).get();
        // These are the preferences that cycleModeIndicators checks the stored modes against.
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.AlteZo.AudioActivity", 0);
        // Twice round: each indicator goes on from where its last round ended.
        cycleModeIndicators(station, services.get(AudioService.class), prefs);
        cycleModeIndicators(station, services.get(AudioService.class), prefs);
    }

    @Test
    public void aTrackIsSharedAndSetAsRingtoneButALiveStreamIsNot() throws Exception {
        Radio181753 station = openStation(Radio181753.class).get();
        // Row 1 is Morning Air; the share text joins "Listening to", the title and the track's URL
        // on the radio server.
        choose(station, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Air " + RadioServer.url("/tracks/morning-air.mp3"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With storage write granted, row 0, the live stream, is refused with a toast naming the
        // ringtone, and no default ringtone is set.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(station, 0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A file track becomes the default ringtone, and its content must match byte for byte what
        // the server serves for its first track.
        choose(station, 1, R.string.audio_context_menu_ringtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(RadioServer.trackBytes(RadioServer.TRACKS[0]), readAll(in));
        }
    }

    @Test
    public void aTrackIsKeptForOfflinePlayAndDeleted() {
        Radio181753 station = openStation(Radio181753.class).get();
        String uri = RadioServer.url("/tracks/morning-air.mp3");
        // The kept copy's path comes from the default cache map, keyed by the track URL;
        // AppServices gives the player media info for this same path.
        File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(uri));
        assertFalse(kept.exists());
        // A null entry means the live stream's context menu offers no download.
        assertNull(entry(contextMenu(station, 0), app.getString(R.string.audio_context_menu_download)));

        choose(station, 1, R.string.audio_context_menu_download);
        assertTrue(kept.isFile());
        assertEquals(app.getString(R.string.audio_status_kept), rowText(station, 1, R.id.row_status));

        // Played from the kept copy.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player created from here on, so the last one is the player that handles
        // the click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 1).performClick();
        settle();
        assertEquals(AudioService.PlayerState.Playing, services.get(AudioService.class).getState());
        // The newest player reads the kept file, not the URL.
        assertEquals(DataSource.toDataSource(kept.getPath()), players.get(players.size() - 1).getDataSource());

        choose(station, 1, R.string.audio_context_menu_delete);
        assertFalse(kept.exists());
        // Deleting the copy clears the row status and brings the download entry back to the menu.
        assertEquals("", rowText(station, 1, R.id.row_status));
        assertNotNull(entry(contextMenu(station, 1), app.getString(R.string.audio_context_menu_download)));
    }

    /** Records the local broadcasts with these actions, as "ACTION STATUS/STATE". */
    private List<String> record(String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Adding the default category lets the filter match broadcasts that carry
        // CATEGORY_DEFAULT; an intent may carry only categories that the filter also lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver stays registered for the rest of the test; AppServices.start drops the
        // LocalBroadcastManager singleton for each new app, so later tests begin without it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The detail is the playlist manager's STATUS extra, else the service's STATE
                // extra; with neither, only the action is recorded.
                String detail = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (detail == null) {
                    detail = intent.getStringExtra("com.AlteZo.extra.STATE");
                }
                String action = intent.getAction();
                // Only the text after the last dot is kept, so com.AlteZo.broadcast.STATE_CHANGED
                // with STATE Playing is recorded as "STATE_CHANGED Playing".
                seen.add(action.substring(action.lastIndexOf('.') + 1) + (detail != null ? " " + detail : ""));
            }
        }, filter);
        return seen;
    }

    /**
     * The action prefix of the Radio181753 playlist manager's broadcasts; the tests append names
     * such as PLAYLIST_LOADED or ERROR.
     */
    private static final String MANAGER = "com.AlteZo.Radio181753.PlaylistManager.broadcast.";

    /** Sets the saved playlist's time of writing. */
    private void writtenAt(long timestamp) throws Exception {
        // The manager's saved file in app-private storage: JSON whose timestamp field records when
        // it was written.
        File file = app.getFileStreamPath("Radio181753_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        // Rewrites the whole file with only the timestamp changed.
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theSavedPlaylistIsReloadedWhileFreshAndExpandedAgainWhenStale() throws Exception {
        ActivityController<Radio181753> station = openStation(Radio181753.class);
        List<String> seen = record(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED");

        // A stop and restart while the file is fresh reload it: PLAYLIST_LOADED is broadcast and
        // no expansion follows.
        station.stop();
        settle();
        station.restart().start().resume();
        settle();
        assertEquals(List.of("PLAYLIST_LOADED"), seen);
        assertEquals(7, ((RecyclerView) station.get().findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Each age is subtracted from now, so the negative age puts the timestamp in the future.
        for (long age : new long[] {25 * 60 * 60 * 1000L, -60 * 60 * 1000L}) {
            seen.clear();
            station.stop();
            settle();
            // Written a day and an hour ago, or an hour from now: stale either way.
            writtenAt(System.currentTimeMillis() - age);
            station.restart().start().resume();
            settle();
            // A stale file is reported with STATUS STALE and then expanded again, after which the
            // status reads SAVED once more.
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), seen);
            assertEquals(PlaylistStatus.SAVED, Radio181753_PlaylistManager.readStatus(station.get()));
        }
    }

    @Test
    public void anExpansionFailsWhenAListCannotBeReadOrItWasCancelled() {
        String[] titles = {"Evening"};
        String[] descriptions = {""};
        String[] types = {"playlist"};
        // The expander is keyed by the playlist id; its one entry has type playlist, and the
        // server's evening list expands into two tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio181753/radio_playlist_16", null);
        assertEquals(2, expander.setTracks(new String[] {RadioServer.url(RadioServer.EVENING_LIST_PATH)}, titles, descriptions, types).build().size());

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Radio181753/radio_playlist_16", null);
        // A list the server cannot supply makes build return null, and the expander does not count
        // as cancelled.
        assertNull(missing.setTracks(new String[] {RadioServer.url("/lists/none.m3u")}, titles, descriptions, types).build());
        assertFalse(missing.isCancelled());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Radio181753/radio_playlist_16", null);
        // Cancelled before setTracks, the expander's build returns null even for a readable list.
        cancelled.cancel();
        assertNull(cancelled.setTracks(new String[] {RadioServer.url(RadioServer.EVENING_LIST_PATH)}, titles, descriptions, types).build());

        // The manager expands the playlist it was handed; without one it reports ERROR_EXPANDING.
        List<String> seen = record(MANAGER + "ERROR");
        Radio181753_PlaylistManager.setCurrentPlaylist(null);
        app.startService(new Intent("com.AlteZo.Radio181753.PlaylistManager.action.EXPAND", null, app, Radio181753_PlaylistManager.class));
        // services.run delivers the started EXPAND intent to the manager and waits until its work
        // has settled.
        services.run();
        assertEquals(List.of("ERROR ERROR_EXPANDING"), seen);
    }

    @Test
    public void thePlayerMovesThroughItsStatesAndResumesWhereItPaused() {
        AudioService audio = services.get(AudioService.class);
        // Built from the station's resource arrays, so index 1 is Morning Air, as on the screen.
        Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Radio181753_track_files,
                R.array.Radio181753_track_titles, R.array.Radio181753_track_descriptions, R.array.Radio181753_track_types).build();
        audio.setPlaylist(playlist);
        List<String> seen = record("com.AlteZo.broadcast.STATE_CHANGED");
        // The same play intent for track 1 is sent several times: to start, to resume and to
        // replay.
        Intent play = new Intent(audio.getPlayAction(), null, app, AudioService.class).putExtra("com.AlteZo.extra.TRACK_INDEX", 1);

        // Pause with nothing playing changes nothing and broadcasts no state.
        app.startService(new Intent(audio.getPauseAction(), null, app, AudioService.class));
        settle();
        assertEquals(List.of(), seen);
        app.startService(play);
        settle();
        play(Duration.ofSeconds(2));
        app.startService(new Intent(audio.getPauseAction(), null, app, AudioService.class));
        settle();
        int pausedAt = audio.getPosition();
        assertTrue(pausedAt >= 2000);
        play(Duration.ofSeconds(2));
        // Two more seconds while paused leave the position where it stopped.
        assertEquals(pausedAt, audio.getPosition());
        app.startService(play);
        settle();
        // Play on the paused track resumes from pausedAt instead of starting over.
        assertTrue(audio.getPosition() >= pausedAt);
        app.startService(new Intent(audio.getStopAction(), null, app, AudioService.class));
        settle();
        // Preparing appears once in the sequence, so the resume went from Paused to Playing
        // without preparing again.
        assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Paused",
                "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), seen);
        // After stop, the position is -1 and the now-playing text is empty, yet the current item
        // is still Morning Air.
        assertEquals(-1, audio.getPosition());
        assertEquals("", audio.getNowPlayingText());
        assertEquals("Morning Air", audio.getCurrentItem().title);

        // Around an ad: paused if playing, resumed only for the track that was paused.
        app.startService(play);
        settle();
        app.startService(new Intent("com.AlteZo.audio.action.PAUSE_IF_PLAYING", null, app, AudioService.class));
        settle();
        // Item 0 is not the track that was paused, so the player stays Paused; only item 1 resumes
        // it.
        app.startService(new Intent("com.AlteZo.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class)
                .putExtra("com.AlteZo.extra.AUDIO_ITEM", playlist.getItem(0)));
        settle();
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        app.startService(new Intent("com.AlteZo.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class)
                .putExtra("com.AlteZo.extra.AUDIO_ITEM", playlist.getItem(1)));
        settle();
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
    }

    @Test
    public void aTrackThePlayerCannotPlayEndsInAnErrorOnTheScreen() throws Exception {
        // The stream breaks off after 2 s; the file's address is refused.
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(24 * 60 * 60 * 1000, 200);
        // These are registered after AppServices.start, so they replace the stream's day-long
        // info, and the file's data source throws when set.
        breaking.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioServer.url(RadioServer.STREAM_PATH)), breaking);
        ShadowMediaPlayer.addException(DataSource.toDataSource(RadioServer.url("/tracks/morning-air.mp3")), new IOException("refused"));
        List<String> seen = record("com.AlteZo.broadcast.ERROR", "com.AlteZo.broadcast.STATE_CHANGED");

        Radio181753 station = openStation(Radio181753.class).get();
        play(Duration.ofSeconds(2));
        // The stream plays for 2 s, then the scheduled error stops it; ERROR follows Stopped, and
        // the title shows the audio_error_playing text.
        assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Stopped", "ERROR"), seen);
        assertEquals(app.getString(R.string.audio_error_playing, "Stand-in Live"), text(station, R.id.track_title));

        seen.clear();
        StartApp.item((RecyclerView) station.findViewById(R.id.recycler), 1).performClick();
        settle();
        // The refused file never reaches Preparing: setting its source throws, so the service goes
        // straight to Stopped and ERROR.
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR"), seen);
        assertEquals(app.getString(R.string.audio_error_playing, "Morning Air"), text(station, R.id.track_title));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        // The station was left; its playlist is saved.
        openStation(Radio181753.class).pause().stop().destroy();
        AudioService audio = services.get(AudioService.class);
        // Stopping the player and clearing its playlist leave the service with nothing, so the
        // play intent must first have the playlist loaded.
        app.startService(new Intent(audio.getStopAction(), null, app, AudioService.class));
        audio.setPlaylist(null);
        settle();
        List<String> seen = record("com.AlteZo.broadcast.ERROR", "com.AlteZo.broadcast.STATE_CHANGED");
        // Besides the track index, the intent carries the playlist id, the manager's action
        // prefix, the title and a PendingIntent that has the manager load the saved file.
        Intent play = new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.AlteZo.extra.TRACK_INDEX", 1)
                .putExtra("com.AlteZo.extra.PLAYLIST_ID", "Radio181753/radio_playlist_16")
                .putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181753_PlaylistManager.getActionPrefix())
                .putExtra("com.AlteZo.extra.TITLE", "Morning Air")
                .putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Radio181753_PlaylistManager.createLoadIntent(app, "Radio181753_playlist.json"), 0));

        app.startService(play);
        settle();
        // Preparing while it waits, and again with the track.
        assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), seen);
        // The playlist the manager loaded has the requested id, and its track 1 plays.
        assertEquals("Radio181753/radio_playlist_16", audio.getPlaylist().id);
        assertEquals("Morning Air", audio.getNowPlayingText());

        // Without its saved file, the playlist cannot be had.
        app.startService(new Intent(audio.getStopAction(), null, app, AudioService.class));
        audio.setPlaylist(null);
        // deleteFile returns true only when the file existed, so this also shows the playlist had
        // been saved.
        assertTrue(app.deleteFile("Radio181753_playlist.json"));
        settle();
        seen.clear();
        app.startService(play);
        settle();
        // The load fails, so the wait ends in Stopped and ERROR and the service is left without a
        // playlist.
        assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Stopped", "ERROR"), seen);
        assertNull(audio.getPlaylist());
    }
}
