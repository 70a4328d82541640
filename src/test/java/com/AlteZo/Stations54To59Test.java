/*
 * Each test loops over the six stations. In every pass it opens one station through the dashboard
 * with the StationScreens helpers, checks the AudioService taken from services and ends with
 * leave, so playback is stopped before the next station opens. AppServices.start runs before every
 * test, and the instance it returns serves all six runs of that test. Each assertion names its
 * station in the message. Dialog sections are read from the dialog shown last, which
 * closeTrackInfo dismisses and removes after every check.
 */
package com.AlteZo;

import static com.AlteZo.StationScreens.choose;
import static com.AlteZo.StationScreens.click;
import static com.AlteZo.StationScreens.contextMenu;
import static com.AlteZo.StationScreens.cycleModeIndicators;
import static com.AlteZo.StationScreens.entry;
import static com.AlteZo.StationScreens.menu;
import static com.AlteZo.StationScreens.openStation;
import static com.AlteZo.StationScreens.rowText;
import static com.AlteZo.StationScreens.settle;
import static com.AlteZo.StationScreens.text;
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
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.AlteZo.stubs.RadioServer;
import java.io.File;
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
 * Stations Radio181754 .. Radio181759, each run from the app's start: one test per job, looping
 * over the stations, then the branches where these stations differ.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations54To59Test {

    /**
     * The stations tested, in the order every loop visits them.
     */
    private static final List<Class<? extends Activity>> STATIONS = Arrays.asList(
            Radio181754.class, Radio181755.class, Radio181756.class,
            Radio181757.class, Radio181758.class, Radio181759.class);

    /**
     * The Robolectric application, used for strings, shared preferences, permissions and the
     * default ringtone setting.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;

    @Before
    public void startServices() {
        services = AppServices.start();
    }

    /** Stops the playback and closes the station. */
    private void leave(ActivityController<? extends Activity> station) {
        // Playback is stopped through the screen's own button before the activity is paused,
        // stopped and destroyed, and settle then lets the services catch up.
        click(station.get(), R.id.stop);
        station.pause().stop().destroy();
        settle();
    }

    private static String rowTitle(Activity station, int position) {
        return rowText(station, position, R.id.row_title);
    }

    /** The text of a section of the track info dialog shown last; null when it is hidden. */
    private static String dialogText(int id) {
        // Reads whichever dialog Robolectric saw last, so it must be called after choose has shown
        // the info dialog and before closeTrackInfo.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden section yields null instead of its old text, which lets assertNull check that a
        // section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates it
     * (a phone prepares it at every show), so the dialog is removed: the next show creates and
     * prepares it afresh.
     */
    private static void closeTrackInfo(Activity station) {
        ShadowDialog.getLatestDialog().dismiss();
        // Id 2 is the station's managed track info dialog, the same id StationScreens.close
        // removes.
        station.removeDialog(2);
    }

    /** The stream url the station keeps as having no status page (its saved state). */
    private static String lastBad7Html(ActivityController<? extends Activity> station) {
        // The kept url is read from the state the activity saves under LastBad7Html, so the check
        // is the same whichever field the station keeps it in.
        Bundle state = new Bundle();
        station.saveInstanceState(state);
        return state.getString("LastBad7Html");
    }

    @Test
    public void eachStationOpensFromTheDashboardListsItsExpandedPlaylistPlaysItsFirstTrackAndRefreshes() {
        for (Class<? extends Activity> type : STATIONS) {
            // openStation goes through the dashboard, so each pass also checks that the station's
            // dashboard title opens that station's class.
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            String name = type.getSimpleName();
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            // Seven rows in the expanded playlist; rows 3 and 4 are checked in
            // eachStationRemembersAStreamWithoutStatusPage.
            assertEquals(name, 7, list.getAdapter().getItemCount());
            assertEquals(name, "Stand-in Live", rowTitle(station, 0));
            assertEquals(name, "Morning Air", rowTitle(station, 1));
            assertEquals(name, "Bundled Tune", rowTitle(station, 2));
            assertEquals(name, "Night Drive", rowTitle(station, 5));
            assertEquals(name, "Evening Rain", rowTitle(station, 6));

            AudioService audio = services.get(AudioService.class);
            assertNotNull(name, audio.getPlaylist());
            // Opening a station starts playing row 0 without any play click.
            assertEquals(name, AudioService.PlayerState.Playing, audio.getState());
            assertEquals(name, "Stand-in Live", audio.getNowPlayingText());
            assertEquals(name, "Stand-in Live", text(station, R.id.track_title));

            // Refresh expands the playlist again, with the spinner in the menu until it is back.
            shadowOf(station).clickMenuItem(R.id.refresh);
            // Right after clickMenuItem, before settle, the refresh is still running, so its
            // action view is expanded; after settle it must be collapsed.
            assertTrue(name, shadowOf(station).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            settle();
            assertFalse(name, shadowOf(station).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            assertEquals(name, 7, list.getAdapter().getItemCount());
            leave(controller);
            // Checked after leave, so it confirms that the stop click reached the service.
            assertEquals(name, AudioService.PlayerState.Stopped, audio.getState());
        }
    }

    @Test
    public void eachStationsControlsReachTheServiceAndItsScreenFollows() {
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            String name = type.getSimpleName();
            AudioService audio = services.get(AudioService.class);
            // Pause must hide the pause button and show play; after play, pause must be visible
            // again.
            click(station, R.id.pause);
            assertEquals(name, AudioService.PlayerState.Paused, audio.getState());
            assertEquals(name, View.VISIBLE, station.findViewById(R.id.play).getVisibility());
            assertEquals(name, View.GONE, station.findViewById(R.id.pause).getVisibility());
            click(station, R.id.play);
            assertEquals(name, AudioService.PlayerState.Playing, audio.getState());
            assertEquals(name, View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

            click(station, R.id.next);
            assertEquals(name, "Morning Air", text(station, R.id.track_title));
            assertEquals(name, 1, audio.getPlaylist().getCurrentIndex());
            // Two seconds of looper time and one service run move the shown position of the second
            // track to 0:02.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            services.run();
            assertEquals(name, "0:02", text(station, R.id.time_current));
            click(station, R.id.prev);
            assertEquals(name, "Stand-in Live", text(station, R.id.track_title));
            click(station, R.id.stop);
            assertEquals(name, AudioService.PlayerState.Stopped, audio.getState());
            // After stop, the title shows the no_track string instead of the last track.
            assertEquals(name, app.getString(R.string.no_track), text(station, R.id.track_title));
            leave(controller);
        }
    }

    @Test
    public void eachStationKeepsItsModesAndPlaysAGivenTrack() {
        for (Class<? extends Activity> type : STATIONS) {
            String name = type.getSimpleName();
            // Built directly rather than from the dashboard, with AutoPlayTrack 6 naming row 6,
            // Evening Rain, as the track to start.
            Intent launch = new Intent(app, type).putExtra("AutoPlayTrack", 6);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
            Activity station = controller.get();
            // openStation is not used here, so settle is called to let the playlist load and
            // playback start.
            settle();
            AudioService audio = services.get(AudioService.class);
            assertEquals(name, "Evening Rain", audio.getNowPlayingText());
            menu(station, R.id.repeat_mode_all);
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
            menu(station, R.id.shuffle_mode_on);
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
            // The shuffle mode is stored by its name under PLAYLIST_MODE in the preferences file
            // com.AlteZo.AudioActivity, and that same file is read for every station.
            assertEquals(name, "SHUFFLE",
                    app.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("PLAYLIST_MODE", null));
            // Both modes are switched back off before leaving, but only the repeat mode's return
            // to OFF is asserted.
            menu(station, R.id.shuffle_mode_off);
            menu(station, R.id.repeat_mode_off);
            assertEquals(name, Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
            leave(controller);
        }
    }

    @Test
    public void eachStationShowsTheStatusOfItsStreamAndTheTagsOfAFileAndOfItsBundledTrack() {
        // The stream's title section puts the track title and the song title on lines separated by
        // one empty line, joined with the platform line separator.
        String newline = System.getProperty("line.separator");
        for (Class<? extends Activity> type : STATIONS) {
            String name = type.getSimpleName();
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            choose(station, 0, R.string.audio_context_menu_track_info);
            // Row 0 is the live stream: its title ends with the song title RadioServer reports,
            // and its status section starts with the online text.
            assertEquals(name, "Stand-in Live" + newline + newline + RadioServer.songTitle(), dialogText(R.id.title_text));
            assertTrue(name, dialogText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
            assertNull(name, dialogText(R.id.artist_text));
            closeTrackInfo(station);

            choose(station, 1, R.string.audio_context_menu_track_info);
            // Row 1 is the track served by RadioServer, with title, artist, album and year all
            // shown.
            assertEquals(name, "Morning Air", dialogText(R.id.title_text));
            assertEquals(name, "The Stand-ins", dialogText(R.id.artist_text));
            assertEquals(name, "Local Sessions", dialogText(R.id.album_text));
            assertEquals(name, "2019", dialogText(R.id.year_text));
            // Radio181759 shows the tags without the track's description.
            assertEquals(name, type == Radio181759.class ? null : "A track to play, share, keep or set as a ringtone",
                    dialogText(R.id.description_text));
            closeTrackInfo(station);

            choose(station, 2, R.string.audio_context_menu_track_info);
            // Row 2 is the bundled track, which shows its own tags.
            assertEquals(name, "Bundled Tune", dialogText(R.id.title_text));
            assertEquals(name, "AlteZo Band", dialogText(R.id.artist_text));
            assertEquals(name, "Placeholder Album", dialogText(R.id.album_text));
            assertEquals(name, "2019", dialogText(R.id.year_text));
            closeTrackInfo(station);
            leave(controller);
        }
    }

    @Test
    public void eachStationSharesATrackAndSetsItAsRingtoneButNotItsStream() {
        // Granted once before the loop, so the permission holds for all six stations.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            String name = type.getSimpleName();
            choose(station, 1, R.string.audio_context_menu_share);
            Intent share = shadowOf(station).getNextStartedActivity();
            // Sharing row 1 starts ACTION_SEND with text made of "Listening to", the track title
            // and the track's url.
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertEquals(name, "Listening to Morning Air " + RadioServer.url("/tracks/morning-air.mp3"),
                    share.getStringExtra(Intent.EXTRA_TEXT));

            // Clearing the default ringtone first lets the null check below tell a refused stream
            // apart from a ringtone left by the previous station.
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, null);
            // Row 0 is a live stream, so the ringtone entry only shows unable_to_set_live_stream
            // formatted with the ringtone string and leaves the setting null.
            choose(station, 0, R.string.audio_context_menu_ringtone);
            assertEquals(name, app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            assertNull(name, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
            choose(station, 1, R.string.audio_context_menu_ringtone);
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertNotNull(name, ringtone);
            leave(controller);
        }
    }

    @Test
    public void eachStationKeepsATrackForOfflinePlayAndDeletesIt() {
        String uri = RadioServer.url("/tracks/morning-air.mp3");
        // The kept file's path comes from AudioCacheMap.DEFAULT_CACHE for the track url, so every
        // station's download is checked against the same file.
        File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(uri));
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            String name = type.getSimpleName();
            // The live stream row has no download entry; entry returns null when no menu title
            // matches.
            assertNull(name, entry(contextMenu(station, 0), app.getString(R.string.audio_context_menu_download)));
            choose(station, 1, R.string.audio_context_menu_download);
            assertTrue(name, kept.isFile());
            // After download the row status shows the kept text; after delete it is empty and the
            // file is gone.
            assertEquals(name, app.getString(R.string.audio_status_kept), rowText(station, 1, R.id.row_status));
            choose(station, 1, R.string.audio_context_menu_delete);
            assertFalse(name, kept.exists());
            assertEquals(name, "", rowText(station, 1, R.id.row_status));
            leave(controller);
        }
    }

    /**
     * The onError of each station's stream callback keeps a url whose server has no status page
     * (-1) or whose page is no status page (-3); the track info of such a stream shows its title
     * only. (Radio181755 keeps it in its field lastBadUrl, the others in lastBadHtml.)
     */
    @Test
    public void eachStationRemembersAStreamWithoutStatusPage() {
        for (Class<? extends Activity> type : STATIONS) {
            String name = type.getSimpleName();
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            choose(station, 3, R.string.audio_context_menu_track_info);
            assertEquals(name, "Stand-in Relay", dialogText(R.id.title_text));
            assertNull(name, dialogText(R.id.shoutcast_text));
            // After row 3 the saved state holds the relay url; the lookup of row 4 replaces it
            // with the web radio url.
            assertEquals(name, RadioServer.relayStreamUrl(), lastBad7Html(controller));
            closeTrackInfo(station);
            choose(station, 4, R.string.audio_context_menu_track_info);
            assertEquals(name, "Stand-in Web Radio", dialogText(R.id.title_text));
            assertEquals(name, RadioServer.webRadioStreamUrl(), lastBad7Html(controller));
            closeTrackInfo(station);
            leave(controller);
        }
    }

    /**
     * Tapping the shuffle indicator turns shuffle on and off again, the repeat indicator goes
     * round one track, all tracks, off; turning the screen while the bundled track's tags are
     * read (the new screen's playlist is still loading) keeps the screen and ends the spinner.
     */
    @Test
    public void eachStationsIndicatorsCycleTheModesAndTurningDuringTrackInfoKeepsTheScreen() {
        for (Class<? extends Activity> type : STATIONS) {
            String name = type.getSimpleName();
            ActivityController<? extends Activity> controller = openStation(type);
            Activity station = controller.get();
            // null skips the stored-mode checks; stored modes are checked in
            // eachStationKeepsItsModesAndPlaysAGivenTrack.
            cycleModeIndicators(station, services.get(AudioService.class), null);

            // A phone restores the progress dialog of the turned screen and prepares it again;
            // Robolectric keeps managed dialogs apart and restores none, so the test shows it.
            assertTrue(name, station.onContextItemSelected(
                    entry(contextMenu(station, 2), app.getString(R.string.audio_context_menu_track_info))));
            // Track info on row 2 starts the tag lookup, and recreate turns the screen before that
            // lookup has finished.
            controller.recreate();
            // Id 3 is the progress dialog; it is shown by hand on the new activity in place of the
            // restore a phone would do.
            controller.get().showDialog(3);
            settle();
            // After settle the progress dialog must be gone from the recreated activity, so the
            // end of the lookup reached the new screen.
            assertNull(name, shadowOf(controller.get()).getDialogById(3));
            leave(controller);
        }
    }

    /**
     * The progress dialog with no track to look up: Radio181755 and Radio181757 (whose helper
     * classes they post) say so in a toast; the others only take the dialog away.
     */
    @Test
    public void withNoPendingTrackTheProgressDialogEndsWithAToastOnlyIn55And57() {
        String unable = app.getString(R.string.unable_to_get_track_info);
        for (Class<? extends Activity> type : STATIONS) {
            ActivityController<? extends Activity> controller = openStation(type);
            // Toasts from opening the station are cleared first, so showedToast sees only what the
            // progress dialog causes.
            ShadowToast.reset();
            // The progress dialog is shown with no lookup pending, and settle lets it end by
            // itself.
            controller.get().showDialog(3);
            settle();
            // Only Radio181755 and Radio181757 must show the toast; for the other four stations
            // showedToast must be false.
            boolean toast = type == Radio181755.class || type == Radio181757.class;
            assertEquals(type.getSimpleName(), toast, ShadowToast.showedToast(unable));
            leave(controller);
        }
    }
}
