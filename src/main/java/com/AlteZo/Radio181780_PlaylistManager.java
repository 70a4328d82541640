/*
 * Runs playlist jobs on the IntentService worker thread. onHandleIntent takes each queued LOAD,
 * EXPAND or SAVE intent in turn: LOAD goes to loadPlaylist, SAVE goes to savePlaylist, and EXPAND
 * builds a new playlist from string-array resources. Each outcome is reported as a local
 * broadcast. CANCEL is caught in onStartCommand before it is queued, so it can flag the job that
 * is already running. Every step writes its PlaylistStatus to a volatile field and to
 * SharedPreferences, so the static isLoading, isExpanding and isBusy checks work from any
 * component with a Context. The last loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND uses as its base and SAVE writes out.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * loading, expanding and saving a {@link Playlist} from/to a file.
 */
public class Radio181780_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast below goes through it, so events stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on every load and every save; the worker thread writes it while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A new expander is created for each expansion; onStartCommand and onDestroy cancel it through
     * this field.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled; // to cancel loading/expanding job

    /**
     * Mirrors the value last passed to setStatus; the error and NOT_LOADED broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Prefix shared by the action and broadcast name strings declared below.
     */
    public static String getActionPrefix() {
        return "com.AlteZo.Radio181780.PlaylistManager.";
    }

    // Playlist that was last loaded or expanded
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Replaces the base that the next EXPAND uses and the playlist that the next SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Reads the persisted status rather than the field, so no reference to the running service is
     * needed; EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * True while saving or expanding; unlike isLoading, LOADING does not count.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio181780_PlaylistManager() {
        super("Radio181780_PlaylistManager");
    }

    // Playlist manager action names
    private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Event broadcast names
    static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR"; // intent will contain error status

    // Intent extra parameters
    static String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
    static String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for LOAD in milliseconds; a value of zero or less turns off the staleness check in
     * loadPlaylist.
     */
    static String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID = "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean for EXPAND; when it is set and a filename is present, the expanded playlist is saved
     * right after the EXPANDED broadcast.
     */
    static String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carried by ERROR and PLAYLIST_NOT_LOADED broadcasts as a PlaylistStatus name, for example
     * STALE or NOT_FOUND.
     */
    static String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the first intent reaches onHandleIntent, because every outcome is
        // sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading or expanding that is still running
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left running; only a load is stopped, by setting its loader
            // state directly.
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is still running or pending is cancelled whatever the current status
        // is.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is 1000*60*60*24 = 86,400,000 ms; createLoadIntent
                // always passes 0, which disables the check.
                final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // One day
                // A null or empty filename fails at once with ERROR_LOADING; a null name leaves
                // the error broadcast without a filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If loading was cancelled, return
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    // Cancellation wins over the result: even a playlist that did load is dropped
                    // here, and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;

                } else if (playlist == null) {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It goes into EXTRA_STATUS so receivers can tell these apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                // Broadcast Intent to notify subscribers loading finished
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Receivers get only the id; they read the playlist itself through
                    // getCurrentPlaylist.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;

            // Expand playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base is read once from the static field, so a later setCurrentPlaylist call
                // does not affect this expansion.
                Playlist playlist = null, basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // A missing extra yields 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException; callers pass all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Auto-save needs the flag and a filename that is not empty; savePlaylist
                    // separately rejects a null name with ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrives before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before building starts, so
                            // onStartCommand and onDestroy can cancel a build in progress.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // ptr, alt, format and weightString are copied from the base, so
                                // the expanded playlist keeps them; only the tracks come from the
                                // resources.
                                expander.ptr = basePlaylist.ptr;
                                expander.alt = basePlaylist.alt;
                                expander.format = basePlaylist.format;
                                expander.weightString = basePlaylist.weightString;
                                playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If expanding was cancelled, return
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is checked before the null test, so a cancelled build is
                        // reported as CANCELLED_EXPANDING even if it returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    } else if (playlist == null) { // Playlist expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // EXPANDED is persisted and AudioService.onPlaylistExpanded is called before
                    // the broadcast is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast Intent to notify subscribers expanding finished
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in LOAD, the expanded playlist replaces the base as currentPlaylist
                        // before the broadcast.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (autoSave) { // Flag to auto-save set
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else { // Nothing to expand from
                    // Reached when no earlier load or setCurrentPlaylist has provided a base; the
                    // error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            // Save playlist
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever currentPlaylist holds when this intent is handled, which may be
                // the result of an expansion queued ahead of it.
                savePlaylist(getCurrentPlaylist(), filename);

            // Cancel loading or expanding
            } else if(ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    // Handles cancel requests immediately instead of queuing them
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setting the volatile cancelled flag and the loader and expander states lets the worker
        // thread see the cancel at its next check; stopSelf then asks the service to stop, which
        // leads to onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passes a max age of 0, so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio181780_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null on cancel, error, stale data or a missing file, each with its own status,
     * except cancel; cancel leaves LOADING for the caller to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist playlist = null;
        try {
            // Taken before the load, so the file's age is measured from when loading began.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds maxAge and the result is STALE; a timestamp later than now gives a negative
            // age, which is also STALE.
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // The playlist is built only when it is fresh; AudioService.onPlaylistLoaded runs
            // here, before onHandleIntent checks for cancellation.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Every failure (a null playlist, a null or empty filename, or an IOException) ends in
     * ERROR_SAVING plus an error broadcast; success returns early after SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is written through a loader held in the shared field, and onDestroy
            // leaves that loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends whatever the status field holds, so each caller sets the failure status first; the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status; // due volatile, change propagates to all threads immediately
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        // This preferences file name must match the one read in getStatus.
        final SharedPreferences settings = getSharedPreferences("com.AlteZo.Radio181780.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so once setStatus returns, getStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences("com.AlteZo.Radio181780.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // With no STATUS key the result is UNKNOWN; valueOf throws IllegalArgumentException if
            // the stored text is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
