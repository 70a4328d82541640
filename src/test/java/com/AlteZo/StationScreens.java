package com.AlteZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The station screens as the tests use them (not one of the tests): opens a station from the
 * dashboard, taps its controls and rows, chooses from a row's context menu and reads what the
 * screen and its track info dialog show, letting the app's services (AppServices) run after each
 * step.
 */
final class StationScreens {

    private StationScreens() {
    }

    /** Taps the station (its class's simple name) on the dashboard: the intent that opens it. */
    static Intent fromDashboard(String station) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        StartApp.settle();
        String title = app.getString(app.getResources().getIdentifier(station + "_activity_title", "string", app.getPackageName()));
        assertTrue(title, StartApp.tap(dashboard.getWindow().getDecorView(), title));
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.AlteZo." + station, open.getComponent().getClassName());
        return open;
    }

    /** Opens the station from the dashboard and lets its playlist load. */
    static <T extends Activity> ActivityController<T> openStation(Class<T> station) {
        ActivityController<T> controller = Robolectric.buildActivity(station, fromDashboard(station.getSimpleName())).setup();
        settle();
        return controller;
    }

    /** Runs the app's services and lets 300 ms pass (the player prepares in 200). */
    static void settle() {
        AppServices.runStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppServices.runStarted();
    }

    /**
     * Saves a playlist that cannot be parsed under the station's file name, runs its manager's load
     * of it and gives the status the manager's reader (named its own way in each) then reports.
     */
    static Object statusAfterLoadingUnreadablePlaylist(String station, String statusReader) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String file = station.substring(station.lastIndexOf('.') + 1) + "_playlist.json";
        Class<?> manager = Class.forName(station + "_PlaylistManager");
        Files.write(app.getFileStreamPath(file).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        app.startService((Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, app, file));
        settle();
        return manager.getDeclaredMethod(statusReader, ContextWrapper.class).invoke(null, app);
    }

    /** Lets playback time pass. */
    static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        AppServices.runStarted();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity station, int id) {
        return text(station.getWindow().getDecorView(), id);
    }

    static void click(Activity station, int id) {
        station.findViewById(id).performClick();
        settle();
    }

    /**
     * Taps the shuffle indicator twice (on, then off) and the repeat indicator three times (one
     * track, all tracks, off), checking after each tap the service's playlist, the toast and, where
     * storedModes is given, the mode stored under PLAYLIST_MODE or REPEAT_MODE.
     */
    static void cycleModeIndicators(Activity station, AudioService audio, SharedPreferences storedModes) {
        String name = station.getClass().getSimpleName();
        Playlist.ShuffleMode[] shuffles = {Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        int[] shuffleToasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
        for (int i = 0; i < shuffles.length; i++) {
            click(station, R.id.indicator_shuffle);
            assertEquals(name, shuffles[i], audio.getPlaylist().shuffleMode);
            assertEquals(name, station.getString(shuffleToasts[i]), ShadowToast.getTextOfLatestToast());
            if (storedModes != null) assertEquals(name, shuffles[i].name(), storedModes.getString("PLAYLIST_MODE", null));
        }
        Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] repeatToasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < repeats.length; i++) {
            click(station, R.id.indicator_repeat);
            assertEquals(name, repeats[i], audio.getPlaylist().repeatMode);
            assertEquals(name, station.getString(repeatToasts[i]), ShadowToast.getTextOfLatestToast());
            if (storedModes != null) assertEquals(name, repeats[i].name(), storedModes.getString("REPEAT_MODE", null));
        }
    }

    static void menu(Activity station, int id) {
        shadowOf(station).clickMenuItem(id);
        settle();
    }

    static RecyclerView list(Activity station) {
        return (RecyclerView) station.findViewById(R.id.recycler);
    }

    /** The view of the station's row. */
    static View row(Activity station, int position) {
        RecyclerView list = list(station);
        assertTrue(station.getClass().getSimpleName() + " has no row " + position, position < list.getAdapter().getItemCount());
        return StartApp.item(list, position);
    }

    static String rowText(Activity station, int position, int id) {
        return text(row(station, position), id);
    }

    static void tapRow(Activity station, int position) {
        row(station, position).performClick();
        settle();
    }

    /** The row's context menu, as a long press builds it. */
    static Menu contextMenu(Activity station, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        row(station, position).createContextMenu(menu);
        return menu;
    }

    static MenuItem entry(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses an entry of the row's context menu. */
    static void choose(Activity station, int position, int titleId) {
        String title = station.getString(titleId);
        MenuItem item = entry(contextMenu(station, position), title);
        assertNotNull(station.getClass().getSimpleName() + ": " + title, item);
        assertTrue(station.onContextItemSelected(item));
        settle();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** A section's text, or null when the section is hidden. */
    static String shown(Dialog info, int id) {
        TextView text = (TextView) info.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    static List<String> tags(Dialog info) {
        return Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text), shown(info, R.id.album_text),
                shown(info, R.id.year_text));
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates it
     * (a phone prepares it at every show), so the dialog is removed: the next show creates and
     * prepares it afresh.
     */
    static void close(Activity station, Dialog info) {
        info.dismiss();
        station.removeDialog(2);
    }
}
