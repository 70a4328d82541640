/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step also saves its PlaylistStatus in shared
 * preferences, so other components can poll it through readStatus and the is* helpers. A load
 * reads a file through Playlist.PlaylistLoader and, unless it is too old, stores it in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus string-array
 * resources and can go on to save it, and a save writes currentPlaylist to a file. Cancel requests
 * are caught in onStartCommand on the main thread and set volatile fields that the worker checks.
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

public class Radio181767_PlaylistManager extends IntentService {
    /**
     * Holds the last status given to setStatus. The same value is mirrored in preferences for
     * readStatus and copied into the ERROR and NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader for the current load or save. onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared across the process. A successful load or expand sets it, and expand and save read it,
     * so EXPAND and SAVE need an earlier load or a call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a CANCEL intent sets this. The load branch checks it after loading and the expand
     * branch checks it before building.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.AlteZo.Radio181767.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.AlteZo.Radio181767.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.AlteZo.Radio181767.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.AlteZo.Radio181767.PlaylistManager.action.EXPAND";

    /**
     * All broadcast actions share this prefix. The same prefix without its trailing dot names the
     * shared-preferences file that holds STATUS.
     */
    private static final String ACTION_PREFIX = "com.AlteZo.Radio181767.PlaylistManager.";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.AlteZo.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Radio181767_PlaylistManager() {
        super("Radio181767_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist, so the file
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio181767_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * report busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no STATUS key exists. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        // Dropping the last character turns "com.AlteZo.Radio181767.PlaylistManager." into
        // "com.AlteZo.Radio181767.PlaylistManager", the same file name that writeStatus uses.
        SharedPreferences data = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if(data != null) {
            if(data.contains("STATUS")) {
                String str = data.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                st = PlaylistStatus.valueOf(str);
            }
        }
        return st;
    }

    private void writeStatus(String key, PlaylistStatus val) {
        SharedPreferences data = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if(data != null) {
            SharedPreferences.Editor editor = data.edit();
            if(editor != null) {
                editor.putString(key, val.name());
                // commit() blocks until the write is done. It is called only from the worker
                // thread, so a readStatus that runs after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the loaded playlist or null. Every path that returns sets a status (FRESH, STALE,
     * NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING), and onHandleIntent picks its broadcast from
     * that status and the return value.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist playlist = null;
        PlaylistStatus failed;
        fileHandler = new Playlist.PlaylistLoader();
        if(fileHandler != null) {
            try {
                // Taken before load() so that the age is measured from the moment the load began.
                long now = System.currentTimeMillis();
                fileHandler.load(this, fileName);
                // The file is read only when the loader reports neither cancelled nor failed after
                // load() returns.
                if(!(fileHandler.isCancelled() || fileHandler.hasError())) {
                    // For example, with maxAgeMs at one day (86,400,000 ms) and a timestamp
                    // 90,000,000 ms old, t is over the limit and the result is STALE. A negative
                    // t, meaning a timestamp in the future, is also STALE, and a maxAgeMs of 0 or
                    // less skips the check entirely.
                    long t = now - fileHandler.timestamp;
                    if(maxAgeMs > 0 && (t < 0 || t > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = fileHandler.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it as
                    // currentPlaylist and sends LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(fileHandler.isCancelled() ? PlaylistStatus.CANCELLED_LOADING :
                            PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException ex) {
                // FileNotFoundException is an IOException, so this catch must come before the
                // general one for a missing file to give NOT_FOUND.
                failed = PlaylistStatus.NOT_FOUND;
                setStatus(failed);
            } catch(IOException ex) {
                ex.printStackTrace();
                failed = PlaylistStatus.ERROR_LOADING;
                setStatus(failed);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus st) {
        status = st;
        writeStatus("STATUS", st);
    }

    /**
     * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an
     * ERROR broadcast. Only a completed save() sets SAVED and broadcasts SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write and is kept in fileHandler. onDestroy does
            // not cancel it while status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if(fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here means the shared failure path below runs only for bad input or an
                // IOException.
                return;
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this status name to tell which step failed, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers need this. They run from onHandleIntent, which IntentService
        // starts only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is stopped by setting its state to CANCELLED, but not while status is SAVING,
        // so a save in progress is left to finish. A pending or running expander is cancelled
        // whatever the status.
        if(status != PlaylistStatus.SAVING &&
                fileHandler != null) {
            if(fileHandler.isPending() || fileHandler.isRunning()) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
        // and the expander while onHandleIntent is still busy with an earlier request.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below, which queues it like any other
                // intent.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMs = 1000l * 60 * 60 * 24; // 1 day in milliseconds
                // If the extra is missing, the limit is one day. createLoadIntent always puts 0
                // here, which turns the check off.
                maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMs);
                Playlist playlist = null;
                // A null or empty name gives ERROR_LOADING without touching the loader.
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Intent outIntent;
                    playlist = loadPlaylist(fileName, maxAgeMs);
                    // Cancellation takes priority over the result: even a playlist that loaded is
                    // dropped and reported as CANCELLED_LOADING if a cancel was flagged in the
                    // meantime.
                    if(cancelled ||
                            (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(playlist == null) {
                        outIntent = new Intent();
                        outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(outIntent);
                    } else {
                        if(playlist != null) {
                            outIntent = new Intent();
                            outIntent.setAction(ACTION_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the source for later EXPAND and SAVE
                            // requests.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, fileName);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist playlistExpanded = null;
                String playlistId = null;
                // Without a current playlist, the ERROR broadcast carries neither a file name nor
                // an id.
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four ids are required. A missing extra gives 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving after expanding off. A null name can still leave
                // it on, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(fileName) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander is stored in a field so that CANCEL or onDestroy can stop
                        // it while build() runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descr = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the source playlist's settings, so the expanded playlist
                            // keeps them and takes its tracks from the four arrays.
                            expander.ptr = playlist.ptr;
                            expander.alt = playlist.alt;
                            expander.format = playlist.format;
                            expander.weightString = playlist.weightString;
                            playlistExpanded = expander.setTracks(files, titles, descr, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a playlist that was already built
                // is still dropped if the expander was cancelled.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlistExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is
                    // replaced only below.
                    AudioService.onPlaylistExpanded(playlistExpanded);
                    if(playlistExpanded != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, a later SAVE writes the expanded version rather than the
                        // loaded one.
                        currentPlaylist = playlistExpanded;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                    if(saveAfterExpanding) {
                        // The save replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING,
                        // and sends its own broadcast.
                        savePlaylist(playlistExpanded, fileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If there is no current playlist or the file name is null or empty, savePlaylist
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
