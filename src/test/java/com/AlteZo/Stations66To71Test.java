/*
 * Drives six more station screens under Robolectric and checks the playlist, controls, repeat and
 * shuffle modes, track info, sharing, ringtone and offline copies. Stations are given as classes.
 * The expected titles, descriptions and file URLs come from each station's own string arrays,
 * found by name through array and resource. launch does not close the previous station, so each
 * loop iteration ends with leave, which stops the player and destroys the station before the next
 * one opens. track looks up the stub server's track by full URL to compare tags and bytes. The
 * last test separates the stations whose file info title comes from the tag from those that use
 * the playlist title.
 */
package com.AlteZo;

import static com.AlteZo.StationScreens.choose;
import static com.AlteZo.StationScreens.click;
import static com.AlteZo.StationScreens.close;
import static com.AlteZo.StationScreens.contextMenu;
import static com.AlteZo.StationScreens.cycleModeIndicators;
import static com.AlteZo.StationScreens.entry;
import static com.AlteZo.StationScreens.fromDashboard;
import static com.AlteZo.StationScreens.menu;
import static com.AlteZo.StationScreens.play;
import static com.AlteZo.StationScreens.readAll;
import static com.AlteZo.StationScreens.row;
import static com.AlteZo.StationScreens.settle;
import static com.AlteZo.StationScreens.shown;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.AlteZo.stubs.RadioServer;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Stations Radio181766 .. Radio181771, each run from the app's start: one test per job, looping
 * over the stations; then the branch where these stations differ.
 */
@RunWith(RobolectricTestRunner.class)
public class Stations66To71Test {

    /**
     * Order matters only for the error messages. Each station runs the same steps.
     */
    private static final List<Class<? extends Activity>> STATIONS = Arrays.<Class<? extends Activity>>asList(
            Radio181766.class, Radio181767.class, Radio181768.class,
            Radio181769.class, Radio181770.class, Radio181771.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;

    @Before
    public void startServices() {
        services = AppServices.start();
    }

    /** Opens the station from the dashboard and lets its playlist load. */
    private Activity openStation(Class<? extends Activity> station) {
        // The dashboard intent is built from the class's simple name, for example "Radio181766".
        return launch(station, fromDashboard(station.getSimpleName()));
    }

    private ActivityController<? extends Activity> opened;

    private Activity launch(Class<? extends Activity> station, Intent intent) {
        // Overwrites opened without closing what it held. Callers must have called leave first.
        opened = Robolectric.buildActivity(station, intent).setup();
        settle();
        return opened.get();
    }

    /**
     * Stops the playback and closes the station. (A station opened while the player plays
     * another station's playlist leaves it playing.)
     */
    private void leave() {
        // Stop is clicked while the station is still resumed, so the click reaches the service
        // before the screen is destroyed.
        click(opened.get(), R.id.stop);
        opened.pause().stop().destroy();
        settle();
    }

    private int resource(Class<? extends Activity> station, String suffix, String type) {
        // Looks up a resource named after the station. getIdentifier returns 0 when no such
        // resource exists, and reading a resource with id 0 then fails.
        return app.getResources().getIdentifier(station.getSimpleName() + suffix, type, app.getPackageName());
    }

    private String[] array(Class<? extends Activity> station, String name) {
        // For example, Radio181766 with "titles" reads the array Radio181766_track_titles.
        return app.getResources().getStringArray(resource(station, "_track_" + name, "array"));
    }

    private String managerStatus(Class<? extends Activity> station) {
        // Same per-station preference file name as the playlist manager uses for its status.
        return app.getSharedPreferences("com.AlteZo." + station.getSimpleName() + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    private static RadioServer.Track track(String file) {
        for (RadioServer.Track track : RadioServer.TRACKS) {
            // Compares the full URL that RadioServer.url builds, because the arrays hold URLs and
            // not paths.
            if (RadioServer.url(track.path).equals(file)) {
                return track;
            }
        }
        throw new AssertionError(file);
    }

    /** Shows the track info of the row and returns the info dialog. */
    private Dialog trackInfo(Activity station, int position) {
        choose(station, position, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails here if choose opened no visible dialog, so callers can read the views straight
        // away.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void eachStationOpensFromTheDashboardListsItsExpandedPlaylistPlaysItsFirstTrackAndRefreshes() {
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = openStation(type);
            String[] titles = array(type, "titles");
            RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
            assertEquals(7, list.getAdapter().getItemCount());
            // Rows 0 to 4 must follow the station's titles array in order.
            for (int i = 0; i < 5; i++) {
                assertEquals(titles[i], text(row(station, i), R.id.row_title));
            }
            assertEquals("Night Drive", text(row(station, 5), R.id.row_title));
            assertEquals("Evening Rain", text(row(station, 6), R.id.row_title));
            assertEquals(PlaylistStatus.SAVED.name(), managerStatus(type));

            AudioService audio = services.get(AudioService.class);
            assertEquals(7, audio.getPlaylist().size());
            assertEquals(AudioService.PlayerState.Playing, audio.getState());
            // The service's now-playing text and the screen's title must both show the first
            // title.
            assertEquals(titles[0], audio.getNowPlayingText());
            assertEquals(titles[0], text(station, R.id.track_title));

            // Refresh expands the playlist again, with the spinner in the menu until it is back.
            shadowOf(station).clickMenuItem(R.id.refresh);
            assertTrue(shadowOf(station).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            settle();
            assertFalse(shadowOf(station).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            assertEquals(PlaylistStatus.SAVED.name(), managerStatus(type));
            assertEquals(7, list.getAdapter().getItemCount());
            leave();
        }
    }

    @Test
    public void controlsReachTheServiceAndTheScreenFollowsItsBroadcasts() {
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = openStation(type);
            AudioService audio = services.get(AudioService.class);
            String[] titles = array(type, "titles");

            click(station, R.id.pause);
            assertEquals(AudioService.PlayerState.Paused, audio.getState());
            assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, station.findViewById(R.id.pause).getVisibility());
            click(station, R.id.play);
            assertEquals(AudioService.PlayerState.Playing, audio.getState());
            assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

            // Next moves to index 1, and the title must follow.
            click(station, R.id.next);
            assertEquals(titles[1], text(station, R.id.track_title));
            assertEquals(1, audio.getPlaylist().getCurrentIndex());
            // Advances playback by two seconds before the elapsed time is read.
            play(Duration.ofSeconds(2));
            assertEquals("0:02", text(station, R.id.time_current));

            click(station, R.id.prev);
            assertEquals(titles[0], text(station, R.id.track_title));
            // Back at row 0, the player is streaming the live stream.
            assertTrue(audio.isStreaming());
            click(station, R.id.stop);
            assertEquals(AudioService.PlayerState.Stopped, audio.getState());
            assertEquals(app.getString(R.string.no_track), text(station, R.id.track_title));
            // Stop also resets the elapsed time to zero.
            assertEquals("0:00", text(station, R.id.time_current));
            leave();
        }
    }

    @Test
    public void repeatAndShuffleModesPickTheNextTrackAndAGivenTrackAutoplays() {
        for (Class<? extends Activity> type : STATIONS) {
            // Evening Rain (7.2 s) is the last track; the launch names it.
            Activity station = launch(type, new Intent(app, type).putExtra("AutoPlayTrack", 6));
            AudioService audio = services.get(AudioService.class);
            assertEquals("Evening Rain", audio.getNowPlayingText());

            menu(station, R.id.repeat_mode_all);
            // Repeat all is stored as "ALL_TRACKS" in the AudioActivity preferences.
            assertEquals("ALL_TRACKS", app.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("REPEAT_MODE", null));
            // After the last track ends, repeat all starts the first row again.
            play(Duration.ofSeconds(8));
            assertEquals(array(type, "titles")[0], text(station, R.id.track_title));

            // Night Drive (10.8 s) starts again.
            menu(station, R.id.repeat_mode_single);
            // After the track's length has passed, repeat single keeps index 5 playing, back near
            // its start: under 1000 ms in.
            tapRow(station, 5);
            play(Duration.ofSeconds(11));
            assertEquals(5, audio.getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlayerState.Playing, audio.getState());
            assertTrue(audio.getPosition() < 1000);

            menu(station, R.id.repeat_mode_off);
            // With repeat off, the last track ends and the player stops.
            tapRow(station, 6);
            play(Duration.ofSeconds(8));
            assertEquals(AudioService.PlayerState.Stopped, audio.getState());

            menu(station, R.id.shuffle_mode_on);
            assertEquals("SHUFFLE", app.getSharedPreferences("com.AlteZo.AudioActivity", 0).getString("PLAYLIST_MODE", null));
            // Starts playback at row 1, because the previous step left the player stopped.
            tapRow(station, 1);
            // Each of four next clicks must change the index.
            for (int i = 0; i < 4; i++) {
                int before = audio.getPlaylist().getCurrentIndex();
                click(station, R.id.next);
                assertNotEquals(before, audio.getPlaylist().getCurrentIndex());
            }
            menu(station, R.id.shuffle_mode_off);
            leave();
        }
    }

    @Test
    public void tappingTheShuffleAndRepeatIndicatorsCyclesTheModes() {
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = openStation(type);
            // Passes the shared AudioActivity preferences, so the helper can also check the stored
            // modes.
            cycleModeIndicators(station, services.get(AudioService.class), app.getSharedPreferences("com.AlteZo.AudioActivity", 0));
            leave();
        }
    }

    /** The stream whose status page failed last (69 names the field lastBadUrl). */
    private static String lastBad(Activity station) throws ReflectiveOperationException {
        // Radio181769 declares the field as lastBadUrl and the other stations as lastBadHtml.
        // Reading it needs setAccessible.
        Field field = station instanceof Radio181769 ? Radio181769.class.getDeclaredField("lastBadUrl")
                : station.getClass().getDeclaredField("lastBadHtml");
        field.setAccessible(true);
        return (String) field.get(station);
    }

    @Test
    public void trackInfoShowsTheStreamStatusAFilesTagsAndAnAssetsTags() throws Exception {
        // The expected title and status texts are joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = openStation(type);
            String[] titles = array(type, "titles");
            String[] descriptions = array(type, "descriptions");

            Dialog info = trackInfo(station, 0);
            String title = shown(info, R.id.title_text);
            // The stream title is followed by two line breaks before the rest of the title text.
            assertTrue(title, title.startsWith(titles[0] + nl + nl));
            String status = shown(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + nl));
            // The status begins with the online line and ends with the bitrate, formatted from
            // BITRATE_KBPS.
            assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, RadioServer.BITRATE_KBPS)));
            // The stream has no artist line.
            assertNull(shown(info, R.id.artist_text));
            assertEquals(descriptions[0], shown(info, R.id.description_text));
            close(station, info);

            // The tags expected for row 1 come from the server track behind that row's file URL.
            RadioServer.Track tags = track(array(type, "files")[1]);
            info = trackInfo(station, 1);
            assertEquals(Arrays.asList(tags.artist, tags.album, tags.year),
                    Arrays.asList(shown(info, R.id.artist_text), shown(info, R.id.album_text), shown(info, R.id.year_text)));
            assertEquals(descriptions[1], shown(info, R.id.description_text));
            assertNull(shown(info, R.id.shoutcast_text));
            close(station, info);

            info = trackInfo(station, 2);
            assertEquals(Arrays.asList("Bundled Tune", "AlteZo Band", "Placeholder Album", "2019"),
                    Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text),
                            shown(info, R.id.album_text), shown(info, R.id.year_text)));
            close(station, info);

            // The relay has no status page and the web radio's is a web page: basic info, and
            // the stream is not asked again.
            for (int row = 3; row <= 4; row++) {
                info = trackInfo(station, row);
                assertEquals(titles[row], shown(info, R.id.title_text));
                assertNull(shown(info, R.id.shoutcast_text));
                assertEquals(descriptions[row], shown(info, R.id.description_text));
                assertEquals(array(type, "files")[row], lastBad(station));
                close(station, info);
            }
            leave();
        }
    }

    @Test
    public void aTrackIsSharedAndSetAsRingtoneButALiveStreamIsNot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = openStation(type);
            String file = array(type, "files")[1];
            choose(station, 1, R.string.audio_context_menu_share);
            Intent share = shadowOf(station).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to " + array(type, "titles")[1] + " " + file,
                    share.getStringExtra(Intent.EXTRA_TEXT));

            // The current default ringtone, compared later to prove which choose changed it.
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            choose(station, 0, R.string.audio_context_menu_ringtone);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            // The live stream must leave the ringtone as it was.
            assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

            choose(station, 1, R.string.audio_context_menu_ringtone);
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertNotNull(ringtone);
            // Choosing the file row must replace the ringtone, and the new content must match the
            // server's bytes for the file.
            assertNotEquals(before, ringtone);
            try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
                assertArrayEquals(RadioServer.trackBytes(track(file)), readAll(in));
            }
            leave();
        }
    }

    @Test
    public void aTrackIsKeptForOfflinePlayAndDeleted() {
        // Collects every media player the app creates. The last one created is the player that the
        // tap on row 1 uses.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = openStation(type);
            // The cached copy for row 1's URL must not exist before the download.
            File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(array(type, "files")[1]));
            assertFalse(kept.exists());
            assertNull(entry(contextMenu(station, 0), app.getString(R.string.audio_context_menu_download)));

            choose(station, 1, R.string.audio_context_menu_download);
            assertTrue(kept.isFile());
            assertEquals(app.getString(R.string.audio_status_kept), text(row(station, 1), R.id.row_status));

            // Played from the kept copy.
            tapRow(station, 1);
            assertEquals(AudioService.PlayerState.Playing, services.get(AudioService.class).getState());
            // The player must read from the kept file's path rather than the URL.
            assertEquals(DataSource.toDataSource(kept.getPath()), players.get(players.size() - 1).getDataSource());

            choose(station, 1, R.string.audio_context_menu_delete);
            assertFalse(kept.exists());
            assertEquals("", text(row(station, 1), R.id.row_status));
            // After the delete, row 1 offers the download entry again.
            assertNotNull(entry(contextMenu(station, 1), app.getString(R.string.audio_context_menu_download)));
            leave();
        }
    }

    /**
     * 68, 70 and 71 title a file's info with its title tag; 66, 67 and 69 keep the playlist's
     * title for it.
     */
    @Test
    public void aFilesInfoIsTitledByItsTagOrByThePlaylist() {
        // Stations whose file info title comes from the track's tag. The others are expected to
        // use the playlist title.
        List<Class<? extends Activity>> byTag = Arrays.<Class<? extends Activity>>asList(
                Radio181768.class, Radio181770.class, Radio181771.class);
        for (Class<? extends Activity> type : STATIONS) {
            Activity station = openStation(type);
            String tagTitle = track(array(type, "files")[1]).title;
            String listTitle = array(type, "titles")[1];
            // If the two titles matched, the check could not tell the stations apart.
            assertNotEquals(tagTitle, listTitle);
            Dialog file = trackInfo(station, 1);
            assertEquals(byTag.contains(type) ? tagTitle : listTitle,
                    text(file.getWindow().getDecorView(), R.id.title_text));
            close(station, file);
            leave();
        }
    }
}
