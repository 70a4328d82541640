/*
 * Runs the shared jobs of stations Radio181772 to Radio181776 under Robolectric, looping over all
 * five inside each test, and then checks the branches where they differ. Most tests open a station
 * through StationScreens.openStation, drive it with the StationScreens helpers, and read results
 * from the AudioService that AppServices.start provides before each test. Station classes, their
 * PlaylistManager and per-station fields are reached by reflection from the class name that name()
 * builds. Per-station expectations sit in parallel arrays indexed like STATIONS. A test calls
 * leave, or stops playback itself, before moving on, so the next station starts on its own first
 * row.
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
import static com.AlteZo.StationScreens.shown;
import static com.AlteZo.StationScreens.statusAfterLoadingUnreadablePlaylist;
import static com.AlteZo.StationScreens.tags;
import static com.AlteZo.StationScreens.tapRow;
import static com.AlteZo.StationScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.AlteZo.stubs.RadioServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the stations Radio181772 .. Radio181776, each test running one job from the app's
 * start for every one of them; then the branches where these stations differ.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations72To76Test {

    /**
     * Each number is appended to "Radio1817" to form a class or asset folder name. Index i here
     * also indexes FILE_PATHS, PLAYLIST_KEYS, LAST_BAD_FIELDS and the per-test message arrays, so
     * all of them must keep this order and length.
     */
    private static final int[] STATIONS = {72, 73, 74, 75, 76};
    /** Each station's file track (row 1), by its path on the stand-in radio server. */
    private static final String[] FILE_PATHS = {"/tracks/night-drive.mp3", "/tracks/evening-rain.mp3",
            "/tracks/morning-air.mp3", "/tracks/night-drive.mp3", "/tracks/evening-rain.mp3"};
    /** The key each station gives its playlist. */
    private static final String[] PLAYLIST_KEYS = {"Radio181772/radio_playlist_26", "Radio181773/radio_playlist_12",
            "Radio181774/radio_playlist_4", "Radio181775/radio_playlist_40", "Radio181776/radio_playlist_28"};
    /** The field that keeps the stream whose status page failed (73 names it its own way). */
    private static final String[] LAST_BAD_FIELDS = {"lastBadHtml", "lastFailedHtml", "lastBadHtml", "lastBadHtml", "lastBadHtml"};

    /**
     * The Robolectric application, used for strings, preferences, assets, files and the content
     * resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before every test by startServices, so no test sees another test's service state.
     */
    private AppServices services;

    @Before
    public void startServices() throws IOException {
        services = AppServices.start();
        // The stations' bundled tunes play like Radio181753's.
        for (int station : STATIONS) {
            // For station 74 this opens "Radio181774/bundled_tune.mp3". The try-with-resources
            // closes the descriptor once its start offset has been read.
            try (AssetFileDescriptor asset = app.getAssets().openFd("Radio1817" + station + "/bundled_tune.mp3")) {
                // ShadowMediaPlayer matches a source by this "asset@" plus offset string, so the
                // player finds media info when the station plays the asset. The info gives a 1040
                // ms duration and a 200 ms preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(1040, 200));
            }
        }
    }

    private static String name(int station) {
        // Station 75 gives "com.AlteZo.Radio181775". That string serves as the Class.forName
        // target, as the prefix of the "_PlaylistManager" class name, and as the assertion
        // message.
        return "com.AlteZo.Radio1817" + station;
    }

    private static RadioServer.Track fileTrack(int index) {
        // Linear search of the server catalog by path. Stations 72 and 75 share a path, so they
        // get the same Track.
        for (RadioServer.Track track : RadioServer.TRACKS) {
            if (track.path.equals(FILE_PATHS[index])) {
                return track;
            }
        }
        // Fails the test with the path as its message when no catalog track has that path.
        throw new AssertionError(FILE_PATHS[index]);
    }

    /** Opens the station from the dashboard and lets its playlist load. */
    private Activity open(int station) throws Exception {
        // asSubclass throws if the named class is not an Activity. openStation gives a controller,
        // and get() returns the running activity.
        return openStation(Class.forName(name(station)).asSubclass(Activity.class)).get();
    }

    /**
     * Stops playback and leaves the station, so that the next one starts its own first track (the
     * stations' live streams are all the one stand-in stream, which the player would go on with).
     */
    private void leave(Activity station) {
        // Stopping before finishing matters because every station's row 0 is the same live stream,
        // and the player would otherwise carry it into the next station.
        click(station, R.id.stop);
        station.finish();
    }

    private static PlaylistStatus managerStatus(int station, Activity activity) throws Exception {
        // readStatus is static, so invoke gets a null receiver, and the activity is passed as the
        // ContextWrapper argument.
        return (PlaylistStatus) Class.forName(name(station) + "_PlaylistManager")
                .getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, activity);
    }

    @Test
    public void eachStationOpensFromTheDashboardListsItsExpandedPlaylistPlaysItsFirstTrackAndRefreshes() throws Exception {
        // An index loop rather than for-each, because i also picks the station's file track.
        for (int i = 0; i < STATIONS.length; i++) {
            int station = STATIONS[i];
            Activity activity = open(station);
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Seven rows show the expanded playlist: live stream, file track, bundled tune, relay,
            // web radio, Night Drive and Evening Rain.
            assertEquals(name(station), 7, list.getAdapter().getItemCount());
            assertEquals("Stand-in Live", rowText(activity, 0, R.id.row_title));
            assertEquals(fileTrack(i).title, rowText(activity, 1, R.id.row_title));
            assertEquals("Bundled Tune", rowText(activity, 2, R.id.row_title));
            assertEquals("Night Drive", rowText(activity, 5, R.id.row_title));
            assertEquals("Evening Rain", rowText(activity, 6, R.id.row_title));
            assertEquals(name(station), PlaylistStatus.SAVED, managerStatus(station, activity));

            // The station starts playing row 0 on opening, so the service should already be
            // Playing.
            AudioService audio = services.get(AudioService.class);
            assertEquals(name(station), AudioService.PlayerState.Playing, audio.getState());
            assertEquals("Stand-in Live", audio.getNowPlayingText());
            assertEquals(name(station), "Stand-in Live", text(activity, R.id.track_title));

            // Refresh expands the playlist again, with the spinner in the menu until it is back.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // The refresh item's action view is expanded while the refresh runs. settle() runs the
            // pending work, after which the view must be collapsed again.
            assertTrue(name(station), shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            settle();
            assertFalse(name(station), shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            assertEquals(PlaylistStatus.SAVED, managerStatus(station, activity));
            // A refresh yields the same seven rows and leaves the status at SAVED.
            assertEquals(7, list.getAdapter().getItemCount());
            leave(activity);
        }
    }

    @Test
    public void eachStationsControlsReachTheServiceAndTheScreenFollows() throws Exception {
        for (int i = 0; i < STATIONS.length; i++) {
            int station = STATIONS[i];
            Activity activity = open(station);
            AudioService audio = services.get(AudioService.class);
            // Playback started on opening, so only the pause button is visible.
            assertEquals(name(station), View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

            click(activity, R.id.pause);
            assertEquals(name(station), AudioService.PlayerState.Paused, audio.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            click(activity, R.id.play);
            assertEquals(name(station), AudioService.PlayerState.Playing, audio.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

            click(activity, R.id.next);
            assertEquals(name(station), fileTrack(i).title, text(activity, R.id.track_title));
            // Next moves from the stream at index 0 to the file track at index 1.
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            // Advances playback three seconds, so the elapsed time reads "0:03".
            play(Duration.ofSeconds(3));
            assertEquals(name(station), "0:03", text(activity, R.id.time_current));

            click(activity, R.id.prev);
            assertEquals(name(station), "Stand-in Live", text(activity, R.id.track_title));
            // Prev returns to row 0, which the service reports as a stream.
            assertTrue(audio.isStreaming());
            click(activity, R.id.stop);
            assertEquals(name(station), AudioService.PlayerState.Stopped, audio.getState());
            // After stop, the title falls back to the no_track string and the clock resets to
            // "0:00".
            assertEquals(name(station), app.getString(R.string.no_track), text(activity, R.id.track_title));
            assertEquals("0:00", text(activity, R.id.time_current));
            // Playback was already stopped above, so finishing the activity is enough here instead
            // of leave.
            activity.finish();
        }
    }

    @Test
    public void eachStationsRepeatAndShuffleModesPickTheNextTrackAndAGivenTrackAutoplays() throws Exception {
        for (int station : STATIONS) {
            Class<? extends Activity> type = Class.forName(name(station)).asSubclass(Activity.class);
            // The AutoPlayTrack extra 6 makes the station start on row 6 instead of row 0. It
            // opens through Robolectric directly, so settle() is needed to let the playlist load.
            Activity activity = Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", 6)).setup().get();
            settle();
            AudioService audio = services.get(AudioService.class);
            assertEquals(name(station), "Evening Rain", audio.getNowPlayingText());

            // Evening Rain (7.2 s) is the last track: repeating all goes on with the first.
            menu(activity, R.id.repeat_mode_all);
            // The menu choice is stored in the "com.AlteZo.AudioActivity" preferences, so it
            // persists across stations in this loop.
            assertEquals("ALL_TRACKS", app.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("REPEAT_MODE", null));
            // Eight seconds is past Evening Rain's 7.2 s, so the track ends and ALL_TRACKS wraps
            // to row 0.
            play(Duration.ofSeconds(8));
            assertEquals(name(station), "Stand-in Live", text(activity, R.id.track_title));

            // Repeating one track plays Night Drive (10.8 s) again.
            menu(activity, R.id.repeat_mode_single);
            tapRow(activity, 5);
            // Eleven seconds is past Night Drive's 10.8 s. Single repeat must restart row 5, so it
            // is still Playing, at under one second in.
            play(Duration.ofSeconds(11));
            assertEquals(name(station), 5, audio.getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlayerState.Playing, audio.getState());
            assertTrue(audio.getPosition() < 1000);

            // Without repeat, playback ends after the last track.
            menu(activity, R.id.repeat_mode_off);
            tapRow(activity, 6);
            // With repeat off, the end of the last row, 7.2 s into the 8 s played, leaves the
            // service Stopped.
            play(Duration.ofSeconds(8));
            assertEquals(name(station), AudioService.PlayerState.Stopped, audio.getState());

            // Shuffled, next is any other track.
            menu(activity, R.id.shuffle_mode_on);
            assertEquals("SHUFFLE", app.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("PLAYLIST_MODE", null));
            tapRow(activity, 1);
            // Four presses of next, each of which must land on a different index than before,
            // which is what shuffle guarantees among the seven rows.
            for (int i = 0; i < 4; i++) {
                int before = audio.getPlaylist().getCurrentIndex();
                click(activity, R.id.next);
                assertNotEquals(name(station), before, audio.getPlaylist().getCurrentIndex());
            }
            // Turns shuffle off again, because the stored PLAYLIST_MODE would otherwise carry over
            // to the next station.
            menu(activity, R.id.shuffle_mode_off);

            // Going to the current track only tells that there is none to go to, in every station.
            menu(activity, R.id.goto_current_track);
            // Every station answers with the no_current_track toast rather than moving the list.
            assertEquals(name(station), app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            leave(activity);
        }
    }

    /**
     * The indicators under the controls: repeat goes off, one track, all tracks and off again,
     * shuffle goes on and off, each tap telling the new mode.
     */
    @Test
    public void eachStationsShuffleAndRepeatIndicatorsCycleTheModes() throws Exception {
        // The same preferences file that the mode menus write to, handed over so the helper can
        // check each stored mode.
        SharedPreferences modes = app.getSharedPreferences("com.AlteZo.AudioActivity", 0);
        for (int station : STATIONS) {
            Activity activity = open(station);
            cycleModeIndicators(activity, services.get(AudioService.class), modes);
            leave(activity);
        }
    }

    /** The track info dialog (dialog 2) once the lookup is done. */
    private Dialog trackInfo(Activity station, int position) {
        // Picks the track-info entry from the row's context menu. Dialog id 2 is the info dialog
        // that the lookup ends in.
        choose(station, position, R.string.audio_context_menu_track_info);
        Dialog info = shadowOf(station).getDialogById(2);
        assertNotNull(info);
        assertTrue(info.isShowing());
        return info;
    }

    /**
     * Closes the info dialog with its button. Robolectric's showDialog prepares a dialog only when
     * it makes it (a phone prepares it at every showing), so the test drops it for the next one.
     */
    private void closeTrackInfo(Activity station) {
        ((AlertDialog) shadowOf(station).getDialogById(2)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Removing the dialog makes the next showDialog(2) build and prepare it afresh for the new
        // row.
        station.removeDialog(2);
        settle();
    }

    @Test
    public void eachStationShowsTheTrackInfoOfItsStreamsFileAndBundledTune() throws Exception {
        // The dialog joins its lines with the platform line separator, so the expected text is
        // built with it.
        String separator = System.getProperty("line.separator");
        for (int i = 0; i < STATIONS.length; i++) {
            int station = STATIONS[i];
            Activity activity = open(station);
            Dialog info = trackInfo(activity, 0);
            // The title is the stream name, a blank line, then the song on air. Only the prefix is
            // checked, since the song can vary.
            assertTrue(name(station), shown(info, R.id.title_text).startsWith("Stand-in Live" + separator + separator));
            String status = shown(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + separator));
            // The status section ends with the bitrate string formatted with the server's
            // BITRATE_KBPS.
            assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));
            assertEquals("The live stream of the stand-in radio", shown(info, R.id.description_text));
            closeTrackInfo(activity);

            RadioServer.Track track = fileTrack(i);
            info = trackInfo(activity, 1);
            // tags() returns title, artist, album and year in that order, read from the file the
            // server serves.
            assertEquals(name(station), Arrays.asList(track.title, track.artist, track.album, track.year), tags(info));
            // A file has no status section.
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals("A track to play, share, keep or set as a ringtone", shown(info, R.id.description_text));
            closeTrackInfo(activity);

            info = trackInfo(activity, 2);
            assertEquals(name(station), Arrays.asList("Bundled Tune", "AlteZo Band", "Placeholder Album", "2019"), tags(info));
            // The description names each station's own asset folder, for example
            // "assets/Radio181773".
            assertEquals("A track bundled with the app (assets/Radio1817" + station + ")", shown(info, R.id.description_text));
            closeTrackInfo(activity);

            // A relay without a status page and a web radio whose status page is a web page: the
            // basic info shows, and the stream is remembered so that it is not asked again.
            info = trackInfo(activity, 3);
            // Row 3 has no status page, so only its title is known and the other three tags are
            // null.
            assertEquals(name(station), Arrays.asList("Stand-in Relay", null, null, null), tags(info));
            assertNull(shown(info, R.id.shoutcast_text));
            // After the failed status lookup, the station stores the relay url in its field named
            // by LAST_BAD_FIELDS.
            assertEquals(RadioServer.relayStreamUrl(), lastBad(station, i, activity));
            closeTrackInfo(activity);
            info = trackInfo(activity, 4);
            assertEquals(name(station), Arrays.asList("Stand-in Web Radio", null, null, null), tags(info));
            // The web radio's failure replaces the remembered url with its own.
            assertEquals(RadioServer.webRadioStreamUrl(), lastBad(station, i, activity));
            closeTrackInfo(activity);
            leave(activity);
        }
    }

    private static Object lastBad(int station, int index, Activity activity) throws Exception {
        // Reads the field named at this index from the activity instance. This is how 73's
        // differently named field is handled.
        return Class.forName(name(station)).getDeclaredField(LAST_BAD_FIELDS[index]).get(activity);
    }

    @Test
    public void eachStationSharesATrackAndSetsItAsRingtoneNotificationOrAlarmButNotALiveStream() throws Exception {
        // Granted so that setting a sound can write the track's copy.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each pair holds a menu string and the matching RingtoneManager type.
        int[][] kinds = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int i = 0; i < STATIONS.length; i++) {
            int station = STATIONS[i];
            Activity activity = open(station);
            choose(activity, 1, R.string.audio_context_menu_share);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(name(station), Intent.ACTION_SEND, share.getAction());
            // The share text is "Listening to", the title, and the track's full server url.
            assertEquals("Listening to " + fileTrack(i).title + " " + RadioServer.url(FILE_PATHS[i]),
                    share.getStringExtra(Intent.EXTRA_TEXT));

            choose(activity, 0, R.string.audio_context_menu_ringtone);
            // Row 0 is the live stream, which is refused with a toast naming the ringtone.
            assertEquals(name(station), app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());

            // i % 3 rotates the kind: 72 ringtone, 73 notification, 74 alarm, 75 ringtone, 76
            // notification.
            int[] kind = kinds[i % kinds.length];
            // Clearing the default first means a non-null uri afterwards can only come from the
            // station.
            RingtoneManager.setActualDefaultRingtoneUri(app, kind[1], null);
            choose(activity, 1, kind[0]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, kind[1]);
            assertNotNull(name(station), sound);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                // The stored sound must equal, byte for byte, the file track the server serves.
                assertArrayEquals(name(station), RadioServer.trackBytes(fileTrack(i)), readAll(in));
            }
            leave(activity);
        }
    }

    @Test
    public void eachStationKeepsATrackForOfflinePlayAndDeletesIt() throws Exception {
        for (int i = 0; i < STATIONS.length; i++) {
            int station = STATIONS[i];
            Activity activity = open(station);
            String uri = RadioServer.url(FILE_PATHS[i]);
            // The path where the cache would keep this url's copy. Nothing should be there before
            // the download.
            File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(uri));
            assertFalse(name(station), kept.exists());
            // The live stream row offers no download entry.
            assertNull(entry(contextMenu(activity, 0), app.getString(R.string.audio_context_menu_download)));

            choose(activity, 1, R.string.audio_context_menu_download);
            assertTrue(name(station), kept.isFile());
            assertEquals(name(station), app.getString(R.string.audio_status_kept), rowText(activity, 1, R.id.row_status));

            // Played from the kept copy.
            List<ShadowMediaPlayer> players = new ArrayList<>();
            // Records each player shadow as it is created, so the last one belongs to the tap on
            // row 1.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            tapRow(activity, 1);
            assertEquals(name(station), AudioService.PlayerState.Playing, services.get(AudioService.class).getState());
            // The player's source is the kept file's path rather than the server url.
            assertEquals(DataSource.toDataSource(kept.getPath()), players.get(players.size() - 1).getDataSource());

            // Playback is stopped before the kept file is deleted.
            click(activity, R.id.stop);
            choose(activity, 1, R.string.audio_context_menu_delete);
            assertFalse(name(station), kept.exists());
            assertEquals("", rowText(activity, 1, R.id.row_status));
            // Once the copy is gone, row 1 offers download again.
            assertNotNull(entry(contextMenu(activity, 1), app.getString(R.string.audio_context_menu_download)));
            leave(activity);
        }
    }

    /**
     * A lookup without a track to look up (the progress dialog shown with none pending): 72 tells
     * that it was unable to get the info, 75 that it could not get the track, 76 that it could not
     * get the info; 73 and 74 only close the progress dialog.
     */
    @Test
    public void aLookupWithoutATrackEndsAsEachStationSays() throws Exception {
        // Indexed like STATIONS. A null means the station shows no toast at all.
        Integer[] messages = {R.string.unable_to_get_track_info, null, null, R.string.error_could_not_get_selected_item,
                R.string.could_not_get_track_info};
        for (int i = 0; i < STATIONS.length; i++) {
            int station = STATIONS[i];
            Activity activity = open(station);
            // Clears toasts from opening, so only the lookup's outcome is seen.
            ShadowToast.reset();
            // Shows the progress dialog (id 3) directly, with no track lookup queued behind it.
            activity.showDialog(3);
            settle();
            // After settle(), neither the progress dialog nor an info dialog remains.
            assertNull(name(station), shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));
            assertEquals(name(station), messages[i] == null ? null : app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            leave(activity);
        }
    }

    /**
     * A file without tags (in a saved playlist that is still fresh, so the station loads it): 76
     * tells that it could not get the track info; the others show the track's own title and
     * description.
     */
    @Test
    public void aFileWithoutTagsShowsItsOwnInfoExceptOn76() throws Exception {
        // A loopback server on a free port (port 0) that serves a file of 4096 zero bytes, which
        // carries no tags.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plain.mp3", exchange -> {
            byte[] body = new byte[4096];
            // The declared length matches the body, so the client reads exactly those bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String plain = "http://127.0.0.1:" + server.getAddress().getPort() + "/plain.mp3";
            for (int i = 0; i < STATIONS.length; i++) {
                int station = STATIONS[i];
                // The playlist is built with the station's own key, so the station takes the saved
                // copy as its own and loads it instead of expanding anew.
                Playlist saved = new Playlist.PlaylistExpander(PLAYLIST_KEYS[i], null).setTracks(
                        new String[]{RadioServer.url(RadioServer.STREAM_PATH), plain},
                        new String[]{"Stand-in Live", "Plain"}, new String[]{"Live", "A file without tags"},
                        new String[]{"stream", "file"}).build();
                // The station reads its saved playlist from this file name, for example
                // "Radio181772_playlist.json".
                new Playlist.PlaylistLoader(saved).save(app, "Radio1817" + station + "_playlist.json");

                Activity activity = open(station);
                // Row 1 titled "Plain" shows that the saved playlist, not the expanded one, was
                // loaded.
                assertEquals(name(station), "Plain", rowText(activity, 1, R.id.row_title));
                ShadowToast.reset();
                choose(activity, 1, R.string.audio_context_menu_track_info);
                // Whatever the outcome, the progress dialog is gone.
                assertNull(name(station), shadowOf(activity).getDialogById(3));
                Dialog info = shadowOf(activity).getDialogById(2);
                if (station == 76) {
                    assertEquals(app.getString(R.string.could_not_get_track_info), ShadowToast.getTextOfLatestToast());
                    assertNull(info);
                } else {
                    assertNull(name(station), ShadowToast.getTextOfLatestToast());
                    assertTrue(name(station), info.isShowing());
                    assertEquals(name(station), Arrays.asList("Plain", null, null, null), tags(info));
                    assertEquals("A file without tags", shown(info, R.id.description_text));
                    closeTrackInfo(activity);
                }
                leave(activity);
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aSavedPlaylistThatCannotBeReadEndsTheLoadWithALoadingError() throws Exception {
        for (int station : STATIONS) {
            // The shared helper loads an unreadable saved playlist for the named station and reads
            // its status through readStatus.
            assertEquals(name(station), PlaylistStatus.ERROR_LOADING,
                    statusAfterLoadingUnreadablePlaylist(name(station), "readStatus"));
        }
    }
}
