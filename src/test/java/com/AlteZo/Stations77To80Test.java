/*
 * Runs the shared jobs of stations Radio181777 to Radio181780, held as class literals, in a loop
 * inside each test, then checks where they part ways on status pages and tags. Each test starts
 * from AppServices.start and opens stations through StationScreens.openStation, except where a
 * saved playlist is written first and the activity is built directly. Stations are left through
 * leave, which stops the AudioService by intent and runs the controller down the lifecycle. The
 * info dialog is found as the latest dialog rather than by id, and the remembered url without a
 * status page is read from the saved instance state.
 */
package com.AlteZo;

import static com.AlteZo.StationScreens.choose;
import static com.AlteZo.StationScreens.click;
import static com.AlteZo.StationScreens.close;
import static com.AlteZo.StationScreens.contextMenu;
import static com.AlteZo.StationScreens.cycleModeIndicators;
import static com.AlteZo.StationScreens.entry;
import static com.AlteZo.StationScreens.list;
import static com.AlteZo.StationScreens.openStation;
import static com.AlteZo.StationScreens.readAll;
import static com.AlteZo.StationScreens.row;
import static com.AlteZo.StationScreens.settle;
import static com.AlteZo.StationScreens.statusAfterLoadingUnreadablePlaylist;
import static com.AlteZo.StationScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.AlteZo.stubs.RadioServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of stations Radio181777 .. Radio181780, each run for every one of them from the app's
 * start over the stand-in radio server, and the branches where these stations differ: what they
 * do when a stream's status or a file's tags cannot be had.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations77To80Test {

    /**
     * List order matters: index i also picks KEYS[i] and the status reader name in the last test.
     */
    private static final List<Class<? extends Activity>> STATIONS = Arrays.asList(
            Radio181777.class, Radio181778.class, Radio181779.class, Radio181780.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh before each test, so each test starts with new services.
     */
    private AppServices services;

    @Before
    public void startServices() throws Exception {
        services = AppServices.start();
    }

    private static String name(Class<? extends Activity> station) {
        // The simple class name, for example "Radio181779". It serves as the assertion message and
        // as the prefix of the preferences and playlist file names.
        return station.getSimpleName();
    }

    /** Leaves the station with playback stopped, so the next station starts afresh. */
    private void leave(ActivityController<? extends Activity> station) {
        AudioService audio = services.get(AudioService.class);
        // Sends the service's own stop action, so playback is stopped before the activity goes
        // away and the next station starts on its own row 0.
        app.startService(new Intent(audio.getStopAction(), null, app, AudioService.class));
        // Runs the lifecycle in the order a phone would, then settle() drains what the teardown
        // queued.
        station.pause().stop().destroy();
        settle();
    }

    @Test
    public void eachStationOpensFromTheDashboardListsItsExpandedPlaylistAndPlaysItsFirstTrack() {
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            RecyclerView list = list(station);
            // Row 1 is Morning Air in every one of these stations, unlike 72 to 76 where the file
            // track differs.
            String[] titles = {"Stand-in Live", "Morning Air", "Bundled Tune", "Stand-in Relay", "Stand-in Web Radio",
                "Night Drive", "Evening Rain"};
            assertEquals(name(type), titles.length, list.getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(name(type), titles[i], text(StartApp.item(list, i), R.id.row_title));
            }
            // Expanded by the station's PlaylistManager, then saved.
            assertEquals(name(type), "SAVED", app.getSharedPreferences("com.AlteZo." + name(type) + ".PlaylistManager", 0)
                    .getString("STATUS", null));
            // The expanded playlist is written to the app's files directory under the station's
            // name.
            assertTrue(name(type), app.getFileStreamPath(name(type) + "_playlist.json").isFile());

            AudioService audio = services.get(AudioService.class);
            assertEquals(name(type), AudioService.PlayerState.Playing, audio.getState());
            assertEquals(name(type), "Stand-in Live", audio.getNowPlayingText());
            // The title is read from the window's decor view rather than through an activity
            // lookup.
            assertEquals(name(type), "Stand-in Live", text(station.getWindow().getDecorView(), R.id.track_title));
            leave(controller);
        }
    }

    @Test
    public void eachStationsControlsReachTheServiceAndTheScreenFollowsItsBroadcasts() {
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            AudioService audio = services.get(AudioService.class);

            click(station, R.id.pause);
            assertEquals(name(type), AudioService.PlayerState.Paused, audio.getState());
            assertEquals(name(type), View.VISIBLE, station.findViewById(R.id.play).getVisibility());
            assertEquals(name(type), View.GONE, station.findViewById(R.id.pause).getVisibility());
            click(station, R.id.play);
            assertEquals(name(type), AudioService.PlayerState.Playing, audio.getState());
            assertEquals(name(type), View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

            click(station, R.id.next);
            // Next moves from the stream to index 1, Morning Air.
            assertEquals(name(type), 1, audio.getPlaylist().getCurrentIndex());
            assertEquals(name(type), "Morning Air", text(station.getWindow().getDecorView(), R.id.track_title));
            // Advances the main looper three seconds, then services.run() runs the services'
            // pending work, so the elapsed time reads "0:03".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            services.run();
            assertEquals(name(type), "0:03", text(station.getWindow().getDecorView(), R.id.time_current));

            click(station, R.id.stop);
            assertEquals(name(type), AudioService.PlayerState.Stopped, audio.getState());
            // After stop, the title falls back to the no_track string.
            assertEquals(name(type), app.getString(R.string.no_track), text(station.getWindow().getDecorView(), R.id.track_title));
            leave(controller);
        }
    }

    @Test
    public void eachStationsShuffleAndRepeatIndicatorsCycleTheModes() {
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            // Passes no preferences, unlike the 72 to 76 test, so the helper has no stored modes
            // to check.
            cycleModeIndicators(controller.get(), services.get(AudioService.class), null);
            leave(controller);
        }
    }

    /** The track info dialog that the station shows, after its progress dialog. */
    private static Dialog trackInfo() {
        // The progress dialog is shown first, so the latest dialog is the info dialog once the
        // lookup has finished.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Having title_text separates the info dialog from the progress dialog.
        assertNotNull(dialog.findViewById(R.id.title_text));
        return dialog;
    }

    private static List<String> songTitles() {
        // The server catalog's titles, one of which must be the song the live stream reports.
        List<String> titles = new ArrayList<>();
        for (RadioServer.Track track : RadioServer.TRACKS) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void eachStationShowsTheStatusOfItsLiveStreamAndTheTagsOfAFileAndOfItsBundledTrack() {
        String newline = System.getProperty("line.separator");
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();

            choose(station, 0, R.string.audio_context_menu_track_info);
            Dialog dialog = trackInfo();
            // The station, then the song on air (one of the server's catalog).
            String title = text(dialog.getWindow().getDecorView(), R.id.title_text);
            assertTrue(name(type) + ": " + title, title.startsWith("Stand-in Live" + newline + newline));
            // The text after the stream name and blank line must be a catalog title, though which
            // one is not fixed.
            assertTrue(name(type) + ": " + title, songTitles().contains(title.substring(("Stand-in Live" + newline + newline).length())));
            String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
            assertTrue(name(type) + ": " + status, status.startsWith(app.getString(R.string.metadata_status_online) + newline));
            // The status ends with the bitrate formatted with the server's BITRATE_KBPS.
            assertTrue(name(type) + ": " + status, status.endsWith(app.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));
            close(station, dialog);

            choose(station, 1, R.string.audio_context_menu_track_info);
            dialog = trackInfo();
            View info = dialog.getWindow().getDecorView();
            // Tags read from the Morning Air file on the server.
            assertEquals(name(type), "Morning Air", text(info, R.id.title_text));
            assertEquals(name(type), "The Stand-ins", text(info, R.id.artist_text));
            assertEquals(name(type), "Local Sessions", text(info, R.id.album_text));
            assertEquals(name(type), "2019", text(info, R.id.year_text));
            // The description comes from the playlist entry, not from the file's tags.
            assertEquals(name(type), "A track to play, share, keep or set as a ringtone", text(info, R.id.description_text));
            close(station, dialog);

            choose(station, 2, R.string.audio_context_menu_track_info);
            dialog = trackInfo();
            info = dialog.getWindow().getDecorView();
            assertEquals(name(type), "Bundled Tune", text(info, R.id.title_text));
            assertEquals(name(type), "AlteZo Band", text(info, R.id.artist_text));
            assertEquals(name(type), "Placeholder Album", text(info, R.id.album_text));
            // The bundled track's tags, the same in every one of these stations.
            assertEquals(name(type), "2019", text(info, R.id.year_text));
            close(station, dialog);
            leave(controller);
        }
    }

    @Test
    public void eachStationSharesATrackAndSetsItAsRingtoneButNotALiveStream() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The expected url appears at the end of the share text.
        String trackUri = RadioServer.url("/tracks/morning-air.mp3");
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();

            choose(station, 1, R.string.audio_context_menu_share);
            Intent share = shadowOf(station).getNextStartedActivity();
            assertEquals(name(type), Intent.ACTION_SEND, share.getAction());
            assertEquals(name(type), "Listening to Morning Air " + trackUri, share.getStringExtra(Intent.EXTRA_TEXT));

            // Cleared first, so the null check after the refused live stream shows it really set
            // nothing.
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, null);
            choose(station, 0, R.string.audio_context_menu_ringtone);
            assertEquals(name(type), app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            // The refusal left the default ringtone unset.
            assertNull(name(type), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

            choose(station, 1, R.string.audio_context_menu_ringtone);
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertNotNull(name(type), ringtone);
            try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
                // The ringtone's bytes must equal those of the first catalog track as served.
                assertArrayEquals(name(type), RadioServer.trackBytes(RadioServer.TRACKS[0]), readAll(in));
            }
            leave(controller);
        }
    }

    @Test
    public void eachStationKeepsATrackForOfflinePlayAndDeletesIt() {
        String uri = RadioServer.url("/tracks/morning-air.mp3");
        // Where the cache keeps Morning Air's copy. Since the path is the same for all four
        // stations, each station must leave it deleted.
        File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(uri));
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            assertFalse(name(type), kept.exists());
            // The live stream row has no download entry.
            assertNull(name(type), entry(contextMenu(station, 0), app.getString(R.string.audio_context_menu_download)));

            choose(station, 1, R.string.audio_context_menu_download);
            assertTrue(name(type), kept.isFile());
            // Row 1's status line shows the kept string while the copy exists.
            assertEquals(name(type), app.getString(R.string.audio_status_kept), text(row(station, 1), R.id.row_status));

            choose(station, 1, R.string.audio_context_menu_delete);
            assertFalse(name(type), kept.exists());
            // Deleting the copy empties the status line again.
            assertEquals(name(type), "", text(row(station, 1), R.id.row_status));
            leave(controller);
        }
    }

    /** The station's url without status page, as it keeps it in its saved state. */
    private static String lastBadHtml(ActivityController<? extends Activity> station) {
        // Saves into a fresh Bundle, so only what the station itself writes under "LastBad7Html"
        // is read back.
        Bundle state = new Bundle();
        station.saveInstanceState(state);
        return state.getString("LastBad7Html");
    }

    /** Asks for the stream's track info, which shows its title only. */
    private void askStatus(Activity station, int position, String title) {
        choose(station, position, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        // The dialog shows only the given title.
        assertEquals(name(station.getClass()), title, text(dialog.getWindow().getDecorView(), R.id.title_text));
        // No status could be had, so the status section is hidden.
        assertEquals(name(station.getClass()), View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        close(station, dialog);
    }

    @Test
    public void eachStationRemembersAStreamWithoutStatusPage() {
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            // The relay has no status page (-1), the web radio's is a web page (-3).
            askStatus(controller.get(), 3, "Stand-in Relay");
            // The failed url is what the station keeps in its saved state.
            assertEquals(name(type), RadioServer.relayStreamUrl(), lastBadHtml(controller));
            askStatus(controller.get(), 4, "Stand-in Web Radio");
            // The second failure replaces the first url.
            assertEquals(name(type), RadioServer.webRadioStreamUrl(), lastBadHtml(controller));
            leave(controller);
        }
    }

    /**
     * The station's saved playlist (as its PlaylistManager writes it) holds these tracks, so the
     * station opens with them: a stream whose server cannot be reached and a file the radio
     * server does not have.
     */
    private ActivityController<? extends Activity> openOnSavedPlaylist(int index, String unreachable) throws IOException {
        Class<? extends Activity> type = STATIONS.get(index);
        // Row 0 is the unreachable stream and row 1 a file path that the radio server lacks.
        String[] files = {unreachable, RadioServer.url("/tracks/missing.mp3")};
        String[] titles = {"Unreachable Live", "Missing"};
        String[] descriptions = {"", "Not on the server"};
        String[] types = {"stream", "file"};
        // KEYS[index] is the station's own playlist key, so the station accepts the saved file as
        // its playlist.
        Playlist playlist = new Playlist.PlaylistExpander(KEYS[index], null).setTracks(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).save(app, name(type) + "_playlist.json");
        // Built directly rather than from the dashboard. setup() runs create, start and resume,
        // and settle() lets the saved playlist load.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(app, type)).setup();
        settle();
        // Row 0's title proves the saved playlist was used instead of a fresh expansion.
        assertEquals(name(type), "Unreachable Live", text(row(controller.get(), 0), R.id.row_title));
        return controller;
    }

    /**
     * Indexed like STATIONS, one playlist key per station.
     */
    private static final String[] KEYS = {"Radio181777/radio_playlist_41", "Radio181778/radio_playlist_34",
            "Radio181779/radio_playlist_35", "Radio181780/radio_playlist_30"};

    @Test
    public void aNetworkErrorIsRememberedByRadio181777AndAFileWithoutTagsFailsOnRadio181778() throws Exception {
        // A port where nothing listens: the status page cannot be reached (-2).
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        // Gives the unreachable url a day-long duration with a 200 ms preparation delay, so it can
        // play without ending during the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unreachable), new ShadowMediaPlayer.MediaInfo(24 * 60 * 60 * 1000, 200));
        for (int i = 0; i < STATIONS.size(); i++) {
            Class<? extends Activity> type = STATIONS.get(i);
            ActivityController<? extends Activity> controller = openOnSavedPlaylist(i, unreachable);
            Activity station = controller.get();
            askStatus(station, 0, "Unreachable Live");
            // Only Radio181777 keeps the url after a failed connection. The others keep nothing.
            assertEquals(name(type), type == Radio181777.class ? unreachable : null, lastBadHtml(controller));

            // No tags can be read: Radio181778 shows its failure, the others the track's entry.
            ShadowToast.reset();
            choose(station, 1, R.string.audio_context_menu_track_info);
            if (type == Radio181778.class) {
                // Radio181778 reports the failure with the could-not-get-selected-item toast.
                assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
                // Only the progress dialog was shown, and no info dialog after it.
                assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            } else {
                // The other stations fall back to the title and description from the playlist
                // entry, with no toast.
                Dialog dialog = trackInfo();
                View info = dialog.getWindow().getDecorView();
                assertEquals(name(type), "Missing", text(info, R.id.title_text));
                assertEquals(name(type), "Not on the server", text(info, R.id.description_text));
                assertNull(name(type), ShadowToast.getTextOfLatestToast());
                close(station, dialog);
            }
            leave(controller);
        }
    }

    @Test
    public void aSavedPlaylistThatCannotBeReadEndsTheLoadWithALoadingError() throws Exception {
        // Each manager names its status reader its own way.
        String[] statusReaders = {"readStatus", "loadStatus", "readStatus", "getStatus"};
        for (int i = 0; i < STATIONS.size(); i++) {
            // The shared helper loads an unreadable saved playlist for the named class and reads
            // its status through the named method.
            assertEquals(name(STATIONS.get(i)), PlaylistStatus.ERROR_LOADING,
                    statusAfterLoadingUnreadablePlaylist(STATIONS.get(i).getName(), statusReaders[i]));
        }
    }
}
