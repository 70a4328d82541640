/*
 * Runs playlist loading, expansion and saving as background jobs and reports each outcome through
 * local broadcasts. Each step goes through setStatus, which keeps the status in a field and also
 * commits its name to shared preferences, so the static readStatus and is... helpers can see
 * progress from any component. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then work on, so a successful LOAD or a
 * setCurrentPlaylist call must come first. A CANCEL intent is acted on at once in onStartCommand,
 * on the main thread, by flagging the running loader or expander, while the other actions run one
 * at a time in onHandleIntent. AudioService is told of each freshly loaded and each expanded
 * playlist.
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

public class Radio181764_PlaylistManager extends IntentService {
    /**
     * Name of the shared preferences file that holds the last status under KEY_STATUS; readStatus
     * and storeStatus both open it.
     */
    public static final String PREFS_NAME = "com.AlteZo.Radio181764.PlaylistManager";

    public static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PREFIX = "com.AlteZo.Radio181764.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile. broadcastError and the not-loaded broadcast send its current name, so it must be
     * set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the job in progress, reached from the main thread by onStartCommand
     * and onDestroy to cancel it; playlistLoader is replaced for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class; LOAD checks it after loading,
     * EXPAND before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and kept after the service is destroyed; LOAD and EXPAND replace it
     * on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit LOAD intent. The max age is 0, which loadPlaylist treats as no limit, so
     * a file of any age loads as FRESH; leaving the extra out would apply the 86400000 ms (24
     * hour) default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio181764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = Enum.valueOf(PlaylistStatus.class, statusName);
            }
        }
        return status;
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
     * These checks read the committed preference, not the status field, so they work from any
     * component with a context, even when no instance of this service exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio181764_PlaylistManager() {
        super("Radio181764_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, before onHandleIntent sends its first broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled; an
        // active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the extra absent the limit is 86400000 ms; createLoadIntent always sends 0,
            // meaning no limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An empty or missing filename fails at once with ERROR_LOADING; when it is null the
            // error broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over any result: even a playlist that loaded FRESH, and was
                // already handed to AudioService inside loadPlaylist, is reported as
                // CANCELLED_LOADING.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING
                    // also when the loader reports failure without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        }
        else if (Radio181764_PlaylistManager.ACTION_EXPAND.equals(action)) {
            // EXPAND works on whatever currentPlaylist holds; with none, it ends with
            // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String originalPlaylistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;
            if (originalPlaylist != null) {
                originalPlaylistId = originalPlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A filename of exactly "" turns saving off even when the flag is set; the flag
                // itself defaults to false.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // A CANCEL that arrived before this point ends the job before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        // Each of the four ids must name a string array; getStringArray throws
                        // Resources.NotFoundException otherwise, including for the default 0.
                        String[] filesMap = resources.getStringArray(filesResId);
                        String[] titlesMap = resources.getStringArray(titlesResId);
                        String[] descriptionsMap = resources.getStringArray(descriptionsResId);
                        String[] trackTypesMap = resources.getStringArray(trackTypesResId);
                        // The expander starts from the original's id and name and also takes its
                        // ptr, alt, format and weightString, so only the tracks come from the four
                        // arrays.
                        expander.ptr = originalPlaylist.ptr;
                        expander.alt = originalPlaylist.alt;
                        expander.format = originalPlaylist.format;
                        expander.weightString = originalPlaylist.weightString;
                        expandedPlaylist = expander.setTracks(filesMap, titlesMap, descriptionsMap,
                                trackTypesMap).build();
                    }
                }
            }

            // expander.cancel() from onStartCommand or onDestroy can land while build runs, so a
            // cancelled expander means the result is dropped as CANCELLED_EXPANDING even if a
            // playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                // AudioService receives the expanded playlist before the broadcast goes out, and
                // the save, if asked for, runs last on the same worker thread.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever currentPlaylist holds; savePlaylist itself rejects a null
            // playlist or an empty filename.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method is normally invoked whenever you call "startService" with a new Intent.

        // When using a standard (non-CUSTOM) IntentService, each action (Intent) is queued and
        // processed one at a time on a worker thread, and the result of stopping one is to process
        // the next, and so on..

        // Hence, when cancelling a process, there is a bit of fudging going on, so that processing
        // the cancel Intent isn't delayed until the process completes normally, which is done here
        // and also in onDestroy().

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // These flags are set outside the queue, so the job running in onHandleIntent sees
                // them without waiting. The CANCEL intent still goes to super and is queued, where
                // onHandleIntent does nothing with it.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels the expander again and the loader
                // unless the status is SAVING.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets a status that tells the caller why the result is null: FRESH comes only with a
     * playlist, otherwise STALE, NOT_FOUND or ERROR_LOADING, and the status stays LOADING when the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before load, so time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()) ;
                else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long playlistAge = now - playlistLoader.timestamp;
                    // For example, with maxAgeMillis 5000, now 10000 and timestamp 4000, the age
                    // 6000 is over the limit and the status is STALE; a timestamp later than now
                    // gives a negative age, also STALE; maxAgeMillis 0 skips the test entirely.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Used by SAVE and by EXPAND with saving; it replaces playlistLoader with one wrapping the
     * playlist and reports through a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set again because EXPAND calls in with status EXPANDED; onDestroy relies on
        // this status to leave the saving loader running.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus elsewhere sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * The parameter named action is used as the preference key; setStatus always passes
     * KEY_STATUS.
     */
    private void storeStatus(String action, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)  {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String key = action;
                final String value = status.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failure status first; filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
}
