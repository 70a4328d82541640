/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status goes to a private SharedPreferences file, and each result goes out as a
 * LocalBroadcastManager broadcast. A load reads a file through PlaylistLoader, checks its age,
 * then stores the result in the static currentPlaylist and tells AudioService. An expand builds a
 * new playlist from currentPlaylist plus four string-array resources and can save it afterwards; a
 * save writes currentPlaylist. A cancel request is caught in onStartCommand on the main thread and
 * sets volatile fields that the worker checks.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.AlteZo.Playlist.PlaylistExpander;
import com.AlteZo.Playlist.PlaylistLoader;
import com.AlteZo.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio181778_PlaylistManager extends IntentService {

    //----------------------------
    // Constants
    //----------------------------

    private static final String PLAYLIST_MANAGER_PREFIX = "com.AlteZo.Radio181778.PlaylistManager.";
    /**
     * Name of the private preferences file holding the single "STATUS" key, whose value is a
     * PlaylistStatus enum name; writeStatusPref and loadStatus must agree on it or stored status
     * is lost.
     */
    private static final String PREFS_NAME = "com.AlteZo.Radio181778.PlaylistManager";

    /**
     * Request actions are matched with equals in onHandleIntent and onStartCommand; an intent with
     * any other action does nothing.
     */
    private static final String ACTION_LOAD = "com.AlteZo.Radio181778.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.AlteZo.Radio181778.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.AlteZo.Radio181778.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.AlteZo.Radio181778.PlaylistManager.action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_ERROR = "com.AlteZo.Radio181778.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
        "com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys begin with "com.AlteZo.PlaylistManager." rather than the string getPrefix
     * returns, so receivers must use these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-ID extras default to 0 when read in onHandleIntent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //----------------------------
    // Private non-static members
    //----------------------------

    private volatile PlaylistLoader loader;
    /**
     * Loader, expander and cancelled are written on the main thread by onStartCommand and
     * onDestroy and read on the worker thread, hence volatile; loader and expander are replaced
     * with a new object for each request.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here, so once true it stays true for the life
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value setStatus wrote to preferences; broadcasts report it in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    //----------------------------
    // Private static members
    //----------------------------

    private static Playlist currentPlaylist = null;

    //----------------------------
    // Constructors
    //----------------------------

    public Radio181778_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Radio181778_PlaylistManager");
    }

    //----------------------------
    // Static methods
    //----------------------------

    static Intent createLoadIntent(Context parent, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, while a load intent without
        // this extra gets the one-day default in onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, parent, Radio181778_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum constant name.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * currentPlaylist is static, so it outlives each service instance; expand and save take it as
     * their input and fail with ERROR_EXPANDING or ERROR_SAVING when it is null.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //----------------------------
    // Private non-static methods
    //----------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when it is fresh. STALE, NOT_FOUND and ERROR_LOADING return null
        // with that status set, and a cancelled load returns null leaving LOADING for the caller
        // to replace.
        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The clock is read before load runs, so the time spent reading the file does not
                // count toward the playlist's age.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                Playlist playlist = null;
                // If the loader is cancelled or failed after load, the result is null. A failure
                // is recorded as ERROR_LOADING; a cancellation is recorded by the caller.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before the start, the age exceeds the limit and the playlist is STALE. A
                    // negative age, where the timestamp is after the start, also counts as stale. A
                    // limit of 0 or less skips the check.
                    final long playlistAge = startTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of a fresh playlist here, before onHandleIntent
                        // assigns currentPlaylist and broadcasts; a stale playlist never reaches
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (final FileNotFoundException fnfe) {
                // A missing file gives NOT_FOUND without a stack trace, and onHandleIntent then
                // sends PLAYLIST_NOT_LOADED carrying that status.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return null;
    }

    /**
     * A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error broadcast.
     * SAVING is set before the write, so isSaving is true while it runs and onDestroy leaves this
     * loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load, so onDestroy and a cancel request act
            // on the saving loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for rejected input and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Field and preference are updated together, so in-process broadcasts and other components
     * calling loadStatus see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows setStatus is sent.
                editor.commit();
            }
        }
    }

    //----------------------------
    // Broadcast methods
    //----------------------------

    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS carries the current status, so callers set the failure status first;
        // filename and playlist ID are added only when non-null.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    //----------------------------
    // Static accessors
    //----------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //----------------------------
    // Service overrides
    //----------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not touched; any other pending or running loader is
        // stopped by setting its state field to CANCELLED directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                PlaylistStatus newStatus;
                // LOADING is set before the filename is checked, so an empty filename passes
                // briefly through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day (86,400,000 ms); createLoadIntent passes 0,
                // which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result. It is detected by the service flag, the
                    // loader's state, or an expander left cancelled by an earlier request.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation covers STALE, NOT_FOUND and
                        // ERROR_LOADING. For example, a timestamp two days old with the one-day
                        // default gives STALE, and this broadcast carries "STALE".
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                Playlist sourcePlaylist;
                String playlistId;
                int filesResId;
                String[] files;
                int titlesResId;
                String[] titles;
                int descriptionsResId;
                String[] descriptions;
                int trackTypesResId;
                String[] trackTypes;
                boolean saveAfterExpanding;
                String filename;
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read once, so a currentPlaylist change during expansion does not
                // affect this request.
                sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each of the four IDs must name a string-array resource, since
                    // Resources.getStringArray throws Resources.NotFoundException otherwise, and 0
                    // is never a valid resource ID.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one passes this check and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander is seeded with the source playlist's metadata
                                    // before setTracks receives the resource arrays.
                                    expander.ptr = sourcePlaylist.ptr;
                                    expander.alt = sourcePlaylist.alt;
                                    expander.format = sourcePlaylist.format;
                                    expander.weightString = sourcePlaylist.weightString;
                                    playlist = expander.setTracks(
                                        files, titles, descriptions, trackTypes
                                    ).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    // A cancel that arrives while setTracks or build runs takes precedence, and
                    // any playlist already built is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which currentPlaylist
                        // becomes below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save comes after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;
                // savePlaylist sets SAVING again; setting it here also covers the time spent
                // reading currentPlaylist and the extra.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker. The cancel intent is still queued by super and does
        // nothing in onHandleIntent, and stopSelf asks the service to stop, which leads to
        // onDestroy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
