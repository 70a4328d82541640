/*
 * Drives six station screens through the real app services under Robolectric, using the
 * StationScreens helpers, and checks the playlist rows, the player state and the station's menus
 * and dialogs. Most tests loop over STATIONS and open each one with launch. Before it builds the
 * next station, launch destroys the controller held in opened and sends a STOP intent to
 * AudioService, so only one station drives the shared player at a time. fileTrack turns a station
 * name into the RadioServer track expected at row 1. The last three tests check branches where
 * single stations behave differently: a missing asset, saving on stop, and the track info task on
 * destroy.
 */
package com.AlteZo;

import static com.AlteZo.StationScreens.choose;
import static com.AlteZo.StationScreens.click;
import static com.AlteZo.StationScreens.contextMenu;
import static com.AlteZo.StationScreens.cycleModeIndicators;
import static com.AlteZo.StationScreens.entry;
import static com.AlteZo.StationScreens.fromDashboard;
import static com.AlteZo.StationScreens.list;
import static com.AlteZo.StationScreens.menu;
import static com.AlteZo.StationScreens.readAll;
import static com.AlteZo.StationScreens.rowText;
import static com.AlteZo.StationScreens.settle;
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
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.AlteZo.stubs.RadioServer;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Stations Radio181760 .. Radio181765, each run from the app's start: one test per job, looping
 * over the stations, then the branches where these stations differ.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations60To65Test {

    /** The stations and the file track (row 1) of their placeholder arrays. */
    private static final List<String> STATIONS =
            Arrays.asList("Radio181760", "Radio181761", "Radio181762", "Radio181763", "Radio181764", "Radio181765");
    /**
     * Indexed by the station's number minus 60, so the pattern repeats every three stations. For
     * example, Radio181763 gives 63 - 60 = 3, which is "morning-air", the same file as
     * Radio181760.
     */
    private static final String[] FILES = {"morning-air", "night-drive", "evening-rain", "morning-air", "night-drive", "evening-rain"};

    /**
     * Robolectric gives each test a fresh application, so preferences, toasts and started services
     * do not carry over from one test to the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;
    /**
     * Controller of the station opened last. It is null before the first open in a test. Tests
     * that destroy a station themselves set it back to null, so that launch does not tear that
     * station down a second time.
     */
    private ActivityController<? extends Activity> opened;

    @Before
    public void startServices() {
        // Runs before every test. audio() reads AudioService from this handle, so each test sees
        // the service started for it.
        services = AppServices.start();
    }

    private static int number(String station) {
        // Takes the last two characters of the name: "Radio181765" becomes "65", which parses to
        // 65. A name that does not end in two digits throws NumberFormatException.
        return Integer.parseInt(station.substring(station.length() - 2));
    }

    private static RadioServer.Track fileTrack(String station) {
        // For example, Radio181761 gives FILES[1], so the path is "/tracks/night-drive.mp3". A
        // number outside 60..65 would fall outside FILES.
        String path = "/tracks/" + FILES[number(station) - 60] + ".mp3";
        for (RadioServer.Track track : RadioServer.TRACKS) {
            if (track.path.equals(path)) {
                return track;
            }
        }
        // No server track has that path, so the test fails with the path as its message instead of
        // comparing against null.
        throw new AssertionError(path);
    }

    /** Opens the station from the dashboard and lets its playlist load. */
    private Activity open(String station) {
        return launch(fromDashboard(station));
    }

    /**
     * Starts the station as the intent says, after the one opened before is closed and playback
     * stopped (a station does not take over the player while another one plays).
     */
    private Activity launch(Intent intent) {
        if (opened != null) {
            // The old station goes through pause, stop and destroy in lifecycle order. The STOP
            // action then halts playback, and settle lets the service handle it before the new
            // station asks for the player.
            opened.pause().stop().destroy();
            app.startService(new Intent("com.AlteZo.audio.action.STOP", null, app, AudioService.class));
            settle();
        }
        try {
            // The activity class comes from the intent's component. The caller's intent, from
            // fromDashboard or built by hand with setClassName, therefore decides which station is
            // built. setup() takes it through create, start and resume.
            opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Lets the playlist load and the first track start, so the assertions that follow see a
        // filled list.
        settle();
        return opened.get();
    }

    private AudioService audio() {
        return services.get(AudioService.class);
    }

    @Test
    public void eachStationOpensFromTheDashboardAndListsItsExpandedPlaylist() {
        for (String name : STATIONS) {
            Activity station = open(name);
            // Seven rows are expected: a stream at 0, the station's file at 1, a bundled asset at
            // 2, then further rows up to the evening list's two tracks at 5 and 6.
            assertEquals(name, 7, list(station).getAdapter().getItemCount());
            assertEquals(name, "Stand-in Live", rowText(station, 0, R.id.row_title));
            assertEquals(name, fileTrack(name).title, rowText(station, 1, R.id.row_title));
            assertEquals(name, "Bundled Tune", rowText(station, 2, R.id.row_title));
            // The evening list's two tracks take the place of its entry.
            assertEquals(name, "Night Drive", rowText(station, 5, R.id.row_title));
            assertEquals(name, "Evening Rain", rowText(station, 6, R.id.row_title));
            // Each station keeps its playlist manager's status in its own preferences file, named
            // after the station.
            assertEquals(name, "SAVED", app.getSharedPreferences("com.AlteZo." + name + ".PlaylistManager", 0).getString("STATUS", null));
            // A trailing underscore and digits are removed before comparing. For example,
            // "Radio181760/radio_playlist_3" becomes "Radio181760/radio_playlist".
            assertEquals(name, name + "/radio_playlist", audio().getPlaylist().id.replaceAll("_\\d+$", ""));
            // Opening plays row 0, the live stream, at once.
            assertEquals(name, AudioService.PlayerState.Playing, audio().getState());
            assertEquals(name, "Stand-in Live", text(station, R.id.track_title));
        }
    }

    @Test
    public void eachStationsControlsReachTheServiceAndItsScreenFollows() {
        for (String name : STATIONS) {
            Activity station = open(name);
            // Each click must change the service's state, and the screen must swap the play and
            // pause buttons to match.
            click(station, R.id.pause);
            assertEquals(name, AudioService.PlayerState.Paused, audio().getState());
            assertEquals(name, View.VISIBLE, station.findViewById(R.id.play).getVisibility());
            assertEquals(name, View.GONE, station.findViewById(R.id.pause).getVisibility());
            click(station, R.id.play);
            assertEquals(name, AudioService.PlayerState.Playing, audio().getState());
            assertEquals(name, View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

            // Next moves from row 0 to row 1, the station's file track.
            click(station, R.id.next);
            assertEquals(name, fileTrack(name).title, text(station, R.id.track_title));
            // Advances the main looper by two seconds of playback. settle then lets the screen
            // update, so the elapsed time reads "0:02".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            settle();
            assertEquals(name, "0:02", text(station, R.id.time_current));
            click(station, R.id.prev);
            assertEquals(name, "Stand-in Live", text(station, R.id.track_title));
            click(station, R.id.stop);
            assertEquals(name, AudioService.PlayerState.Stopped, audio().getState());
            // After stop, the title falls back to the no_track string rather than keeping the last
            // title.
            assertEquals(name, app.getString(R.string.no_track), text(station, R.id.track_title));
        }
    }

    @Test
    public void eachStationRepeatsShufflesAndAutoplaysAGivenTrack() {
        for (String name : STATIONS) {
            // Built directly, not from the dashboard. AutoPlayTrack 6 selects the last row,
            // Evening Rain.
            Activity station = launch(new Intent().setClassName(app, "com.AlteZo." + name).putExtra("AutoPlayTrack", 6));
            assertEquals(name, "Evening Rain", audio().getNowPlayingText());
            // Evening Rain is the last track: repeating all goes on with the first.
            menu(station, R.id.repeat_mode_all);
            // Eight seconds is long enough for the last track to end, so the repeat mode decides
            // what plays next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            settle();
            assertEquals(name, "Stand-in Live", text(station, R.id.track_title));
            menu(station, R.id.repeat_mode_off);
            menu(station, R.id.shuffle_mode_on);
            // The shuffle mode is stored in the AudioActivity preferences, which are shared by all
            // stations rather than kept per station.
            assertEquals(name, "SHUFFLE", app.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("PLAYLIST_MODE", null));
            // Each of three next clicks must land on a different index than the one before it.
            for (int i = 0; i < 3; i++) {
                int before = audio().getPlaylist().getCurrentIndex();
                click(station, R.id.next);
                assertNotEquals(name, before, audio().getPlaylist().getCurrentIndex());
            }
            menu(station, R.id.shuffle_mode_off);
            // Tapping row 5 plays Night Drive. goto_current_track must then leave its title on
            // screen.
            tapRow(station, 5);
            menu(station, R.id.goto_current_track);
            assertEquals(name, "Night Drive", text(station, R.id.track_title));
        }
    }

    @Test
    public void eachStationsIndicatorsCycleTheModesAndTurningDuringTrackInfoKeepsTheScreen() {
        for (String name : STATIONS) {
            Activity station = open(name);
            // Same mode indicator check as the other station tests, here with null in place of the
            // preferences.
            cycleModeIndicators(station, audio(), null);

            // Turning the screen while the bundled track's tags are read: a phone restores the
            // progress dialog and prepares it again while the new screen's playlist still loads.
            // Robolectric restores no managed dialog, so the test shows it.
            assertTrue(name, station.onContextItemSelected(entry(contextMenu(station, 2), app.getString(R.string.audio_context_menu_track_info))));
            // Recreating the controller stands in for turning the screen while the info still
            // loads.
            opened.recreate();
            opened.get().showDialog(3);
            settle();
            // After the new screen settles, no dialog with id 3 may remain recorded on it.
            assertNull(name, shadowOf(opened.get()).getDialogById(3));
        }
    }

    @Test
    public void eachStationShowsTheStatusOfItsStreamAndTheTagsOfAFile() {
        for (String name : STATIONS) {
            Activity station = open(name);
            // Row 0 is the live stream. Its info must begin with the stream's title and an online
            // status line.
            choose(station, 0, R.string.audio_context_menu_track_info);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(name, dialog.isShowing());
            View info = dialog.findViewById(R.id.scrollview);
            assertTrue(name, text(info, R.id.title_text).startsWith("Stand-in Live"));
            assertTrue(name, text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
            // Robolectric prepares a managed dialog only when it makes it: it is made anew.
            station.removeDialog(2);

            // Each tag shown for row 1 must equal the tag the stub server holds for that station's
            // file.
            RadioServer.Track track = fileTrack(name);
            choose(station, 1, R.string.audio_context_menu_track_info);
            dialog = ShadowDialog.getLatestDialog();
            info = dialog.findViewById(R.id.scrollview);
            assertEquals(name, track.artist, text(info, R.id.artist_text));
            assertEquals(name, track.album, text(info, R.id.album_text));
            assertEquals(name, track.year, text(info, R.id.year_text));
            assertEquals(name, track.title, text(info, R.id.title_text));
            station.removeDialog(2);

            // The bundled asset row shows fixed tags, which are the same for every station.
            choose(station, 2, R.string.audio_context_menu_track_info);
            info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            assertEquals(name, "AlteZo Band", text(info, R.id.artist_text));
            assertEquals(name, "Placeholder Album", text(info, R.id.album_text));
            assertEquals(name, "2019", text(info, R.id.year_text));
            station.removeDialog(2);

            // A relay without a status page: the track's own title and description only.
            choose(station, 3, R.string.audio_context_menu_track_info);
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(name, dialog.isShowing());
            info = dialog.findViewById(R.id.scrollview);
            assertEquals(name, "Stand-in Relay", text(info, R.id.title_text));
            assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(name, "The live stream through a relay that has no status page", text(info, R.id.description_text));
        }
    }

    @Test
    public void eachStationSharesATrackAndSetsItAsRingtoneButNotTheLiveStream() throws Exception {
        // Setting a ringtone needs this permission, and it is granted once for all stations.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String name : STATIONS) {
            Activity station = open(name);
            RadioServer.Track track = fileTrack(name);
            choose(station, 1, R.string.audio_context_menu_share);
            Intent share = shadowOf(station).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            // The shared text is "Listening to", the track title and the track's full server URL,
            // separated by spaces.
            assertEquals(name, "Listening to " + track.title + " " + RadioServer.url(track.path), share.getStringExtra(Intent.EXTRA_TEXT));

            // Row 0 is the live stream. Asking for it as a ringtone only raises a toast.
            choose(station, 0, R.string.audio_context_menu_ringtone);
            assertEquals(name, app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            choose(station, 1, R.string.audio_context_menu_ringtone);
            // For the file row, the default ringtone must now point at content whose bytes equal
            // the server's bytes for that track.
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertNotNull(name, ringtone);
            try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
                assertArrayEquals(name, RadioServer.trackBytes(track), readAll(in));
            }
            // Clears the ringtone, so the next station's non-null check proves its own setting and
            // not one left behind by the previous station.
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, null);
        }
    }

    @Test
    public void eachStationKeepsATrackForOfflinePlayAndDeletesIt() {
        for (String name : STATIONS) {
            Activity station = open(name);
            String uri = RadioServer.url(fileTrack(name).path);
            // The location where DEFAULT_CACHE keeps a copy of this URL. The test checks that the
            // file appears and disappears there.
            File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(uri));
            // The live stream row offers no download entry.
            assertNull(name, entry(contextMenu(station, 0), app.getString(R.string.audio_context_menu_download)));
            choose(station, 1, R.string.audio_context_menu_download);
            assertTrue(name, kept.isFile());
            assertEquals(name, app.getString(R.string.audio_status_kept), rowText(station, 1, R.id.row_status));
            choose(station, 1, R.string.audio_context_menu_delete);
            assertFalse(name, kept.exists());
            // After the delete, the row's status text goes back to empty.
            assertEquals(name, "", rowText(station, 1, R.id.row_status));
        }
    }

    // The branches where these stations differ.

    private static final AudioItem MISSING_ASSET =
            new AudioItem("missing.mp3", "Missing Tune", "Not bundled", AudioItem.TrackType.ASSET);

    @Test
    public void anAssetThatCannotBeOpenedEndsInEachStationsOwnWay() {
        // Radio181760 shows the track's own info.
        Radio181760 station60 = (Radio181760) open("Radio181760");
        // Sets the item that the info dialog reads and opens dialog 3 by hand. The missing file
        // then fails while the info is being loaded.
        station60.pendingTrackItem = MISSING_ASSET;
        station60.showDialog(3);
        settle();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Missing Tune", text(info, R.id.title_text));
        assertEquals("Not bundled", text(info, R.id.description_text));

        // Radio181764 says so in a toast and shows no info.
        Radio181764 station64 = (Radio181764) open("Radio181764");
        // Same item and dialog as for Radio181760. Only the outcome differs.
        station64.pendingTrackItem = MISSING_ASSET;
        station64.showDialog(3);
        settle();
        assertEquals(app.getString(R.string.error_loading_audio_track_info, "Missing Tune"), ShadowToast.getTextOfLatestToast());
        // The last dialog shown is the progress dialog: no info.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));

        // Radio181765 says so in a toast and in the info.
        Radio181765 station65 = (Radio181765) open("Radio181765");
        // Radio181765 reads its item from a field with a different name, so it is set there
        // instead.
        station65.pendingTrackInfoItem = MISSING_ASSET;
        station65.showDialog(3);
        settle();
        // This error text must appear in both the toast and the artist line of the info.
        String error = app.getString(R.string.error_could_not_get_selected_item);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(error, text(info, R.id.artist_text));
    }

    @Test
    public void radio181764SavesItsPlaylistOnStopUnlessAnExpansionRunsWhereTheOthersAlsoWaitForASave() {
        for (String name : STATIONS) {
            open(name);
            // Marks the manager as mid-save before the station stops, so the check below depends
            // on how each station treats that status.
            app.getSharedPreferences("com.AlteZo." + name + ".PlaylistManager", 0).edit().putString("STATUS", "SAVING").commit();
            // Only pause and stop are run. Destroy would start a different path.
            opened.pause().stop();
            boolean saved = false;
            // Drains every service started so far. Because |= is used, one SAVE intent for this
            // station anywhere in the queue is enough.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                saved |= ("com.AlteZo." + name + ".PlaylistManager.action.SAVE").equals(started.getAction());
            }
            // Only Radio181764 may have sent SAVE.
            assertEquals(name, name.equals("Radio181764"), saved);
            // Brings the station back to resumed, so that the next open can pause, stop and
            // destroy it in order.
            opened.start().resume();
        }
    }

    @Test
    public void radio181765KeepsItsTrackInfoTaskWhenDestroyedWhereTheOthersCancelIt() {
        Radio181760 station60 = (Radio181760) open("Radio181760");
        assertTrue(station60.onContextItemSelected(entry(contextMenu(station60, 0), app.getString(R.string.audio_context_menu_track_info))));
        // Radio181760 holds its info task in pendingTask, so the test can watch it across destroy.
        TrackInfoTask task = station60.pendingTask;
        assertNotNull(task);
        opened.pause().stop().destroy();
        opened = null;
        // Destroying Radio181760 must have cancelled its task.
        assertTrue(task.isCancelled());

        Radio181765 station65 = (Radio181765) open("Radio181765");
        assertTrue(station65.onContextItemSelected(entry(contextMenu(station65, 0), app.getString(R.string.audio_context_menu_track_info))));
        // Radio181765 keeps its task in trackInfoTask.
        task = station65.trackInfoTask;
        assertNotNull(task);
        opened.pause().stop().destroy();
        // After destroy, Radio181765's task must still be running.
        assertFalse(task.isCancelled());
        opened = null;
        // Lets the task that was not cancelled finish before the test ends.
        settle();
    }
}
