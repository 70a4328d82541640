/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores every status change in shared
 * preferences, so the static helpers can query progress from any component. A load reads a file
 * through a PlaylistLoader and rejects it if too old; on success it becomes the static current
 * playlist. An expand rebuilds that current playlist from four string-array resources through a
 * PlaylistExpander and can then save it, and a save writes the current playlist out, so both need
 * a prior load or a setCurrentPlaylist call. A cancel intent is caught in onStartCommand on the
 * main thread, where it sets a flag and cancels the live loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio181756_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these action strings; createLoadIntent builds the load one, and
     * any other caller must use the same strings.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.AlteZo.Radio181756.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.AlteZo.Radio181756.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.AlteZo.Radio181756.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST = "com.AlteZo.Radio181756.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The expand handler builds its extra keys inline from this same base, so a changed base must
     * match there too.
     */
    private static final String EXTRA_IDENTIFIER_BASE = "com.AlteZo.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_IDENTIFIER_BASE + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_IDENTIFIER_BASE + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_IDENTIFIER_BASE + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_IDENTIFIER_BASE + ".PLAYLIST_ID";

    /**
     * Package-visible so receivers can register for it; it carries EXTRA_STATUS and, when known,
     * the filename or playlist id.
     */
    static final String ACTION_ERROR = "com.AlteZo.Radio181756.PlaylistManager.broadcast.ERROR";

    /**
     * readStatus and writeStatus share this preferences file and key, which is how static callers
     * see the worker's progress.
     */
    private static final String PM_PREFS_NAME = "com.AlteZo.Radio181756.PlaylistManager";
    private static final String K_STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance: load, expand and setCurrentPlaylist write it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset, so any later load or expand handled by the same
     * instance reports a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, which applies it only when
        // maxAgeMillis > 0.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio181756_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded without error, was not cancelled and is fresh
     * enough; otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND, while a
     * cancel leaves status at LOADING for onHandleIntent to detect.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist tp = null;
        if (loader != null) {
            try {
                // The current time is taken before load runs, so the age is measured from the
                // start of the request.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {
                    long age = timeNow - loader.timestamp;
                    // For example, with maxAgeMillis 86,400,000 and an age of 90,000,000 the file
                    // is STALE; a negative age, from a timestamp later than now, is stale too.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        tp = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(tp);
                    }
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return tp;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it parses the enum name that
     * writeStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PM_PREFS_NAME,
                0);
        if (sp != null) {
            if (sp.contains(K_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(K_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Appends a dot, so the result differs from the exact name that readStatus and writeStatus
     * open.
     */
    public static String getPrefsName() {
        return Radio181756_PlaylistManager.PM_PREFS_NAME + ".";
    }

    /**
     * Lets other code supply the playlist that the expand and save actions work on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist tp) {
        currentPlaylist = tp;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Both a failed precondition and an
     * IOException end in ERROR_SAVING and an error broadcast carrying the filename, which may be
     * null; success sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist tp, String filename) {
        boolean saved = false;
        if ((tp != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so onDestroy sees this one; it skips cancelling it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(tp);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in error and not-loaded broadcasts, so callers set the status
     * before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(K_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent m = new Intent();
        m.setAction(BROADCAST_PLAYLIST_SAVED);
        m.addCategory(Intent.CATEGORY_DEFAULT);
        m.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(m);
    }

    private void writeStatus(String k, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(
                PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(k, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns; blocking here is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent m = new Intent();
        m.setAction(ACTION_ERROR);
        m.addCategory(Intent.CATEGORY_DEFAULT);
        m.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            m.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            m.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(m);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status, so they reflect the last status any instance
     * wrote, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Radio181756_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio181756_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left to finish; any pending or running load or expand is
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (null != loader) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written before the filename check, so even a rejected request leaves
                // a status trail.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is 86,400,000 ms, that is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist tp = loadPlaylist(filename, maxAgeMillis);
                // A cancel leaves tp null with status still LOADING, so this check tells it apart
                // from a failure; a cancelled expander left by an earlier expand also counts.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (tp != null) {
                    if (tp != null) {
                        final Intent m = new Intent();
                        m.setAction(BROADCAST_PLAYLIST_LOADED);
                        m.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = tp;
                        m.putExtra(EXTRA_FILENAME, filename);
                        m.putExtra(EXTRA_PLAYLIST_ID, tp.id);
                        broadcastManager.sendBroadcast(m);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent m = new Intent();
                    m.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    m.addCategory(Intent.CATEGORY_DEFAULT);
                    m.putExtra(EXTRA_STATUS, status.name());
                    m.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(m);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tp_from = currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                Playlist tp_to = null;
                Resources rscs = null;

                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] track_types = null;

                String playlistId = null;

                if (tp_from != null) {
                    playlistId = tp_from.id;
                    filesResId = intent.getIntExtra(
                            EXTRA_IDENTIFIER_BASE + ".FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            EXTRA_IDENTIFIER_BASE + ".TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_IDENTIFIER_BASE + ".DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_IDENTIFIER_BASE + ".TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(
                            EXTRA_IDENTIFIER_BASE + ".FILENAME");
                    // A null filename still passes this check, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_IDENTIFIER_BASE + ".SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        // stop here: there is no expanded playlist to check or report
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tp_from.id);
                        return;
                    } else if (tp_from != null) {
                        rscs = getResources();
                        if (rscs != null) {
                            String pid = tp_from.id;
                            String url = tp_from.name;
                            // The expander starts from the source id and name; the four copied
                            // fields carry over into the built playlist.
                            expander = new Playlist.PlaylistExpander(pid, url);
                            if (expander != null) {
                                files = rscs.getStringArray(filesResId);
                                titles = rscs.getStringArray(titlesResId);
                                descriptions = rscs.getStringArray(descriptionsResId);
                                track_types = rscs.getStringArray(trackTypesResId);
                                expander.ptr = tp_from.ptr;
                                expander.alt = tp_from.alt;
                                expander.format = tp_from.format;
                                expander.weightString = tp_from.weightString;
                                // The arrays go in the order files, titles, descriptions, track
                                // types.
                                tp_to = expander.setTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel raised while the playlist was being built outranks a built result.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The order is EXPANDED, then the AudioService notice, then replacing the current
                // playlist and broadcasting, then the optional save, which moves status on to
                // SAVED or ERROR_SAVING.
                if (tp_to != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(tp_to);
                    if (tp_to != null) {
                        final Intent m = new Intent();
                        m.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        m.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = tp_to;
                        m.putExtra(EXTRA_PLAYLIST_ID, tp_to.id);
                        broadcastManager.sendBroadcast(m);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(tp_to, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist tp = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(tp, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancel intent is handled in onStartCommand below
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can stop a load or
        // expand that is already running on the worker; stopSelf then leads to onDestroy.
        if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
