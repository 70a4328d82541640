/*
 * An IntentService that loads a playlist from a named file, expands the current playlist with
 * track lists from string-array resources, and saves it, handling queued intents one at a time on
 * its worker thread. Each step stores a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query methods can read progress from other components, and
 * outcomes go out as local broadcasts. The loaded or expanded playlist lives in a static field
 * shared with callers, and AudioService is told after a fresh load or an expansion. Cancellation
 * arrives on the main thread through onStartCommand and marks the live loader or expander.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio181757_PlaylistManager extends IntentService {
    /**
     * Private preferences file holding the last status; readStatus and saveStatus must use the
     * same name and key.
     */
    private static final String PREFS_FILE_NAME = "com.AlteZo.Radio181757.PlaylistManager";
    private static final String PREFSKEY_STATUS = "STATUS";

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is also checked in onStartCommand so it
     * takes effect while earlier work is still running.
     */
    private static final String ACTION_LOAD = "com.AlteZo.Radio181757.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.AlteZo.Radio181757.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.AlteZo.Radio181757.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.AlteZo.Radio181757.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; receivers tell outcomes apart by action and, for
     * errors and failed loads, by the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.AlteZo.Radio181757.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use the prefix without the Radio181757 segment, so they do not start with
     * getPrefix().
     */
    private static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance; written after a successful load or
     * expansion and through setCurrentPlaylist, and read by other components through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read or write these on the main thread while
     * onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String url) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio181757_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, url);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return "com.AlteZo.Radio181757.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREFSKEY_STATUS)) {
                String statusName = prefs.getString(PREFSKEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * These query helpers read the persisted status, not the instance field, so any component with
     * a context can ask without holding the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio181757_PlaylistManager() {
        super("Radio181757_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel during saving.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            // The loader is stopped by setting its state field directly, which its load loop is
            // expected to observe.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
        // running loader or expander at once rather than waiting behind it in the queue. The
        // cancelled flag is never cleared, so every later intent handled by this instance also
        // sees it.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name check so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String url = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist pl = null;
                // A null or empty name fails at once; the error broadcast then omits the filename
                // extra when it is null.
                if (null == url || "".equals(url)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(url,null);
                } else {
                    pl = loadPlaylist(url, maxAgeMillisecs);
                    // Cancellation is checked after loading returns; the expander tested here is
                    // whichever one an earlier expand in this service instance left in the field.
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(url,null);
                    } else {
                        // No playlist without cancellation: loadPlaylist has already stored STALE,
                        // NOT_FOUND or ERROR_LOADING, and that name goes out in EXTRA_STATUS so
                        // receivers can tell why.
                        if (null == pl) {
                            Intent cast = new Intent();
                            cast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            cast.addCategory(Intent.CATEGORY_DEFAULT);
                            cast.putExtra(EXTRA_STATUS, status.name());
                            cast.putExtra(EXTRA_FILENAME, url);
                            broadcastManager.sendBroadcast(cast);
                        } else {
                            if (null != pl) {
                                Intent cast = new Intent();
                                cast.setAction(BROADCAST_PLAYLIST_LOADED);
                                cast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = pl;
                                cast.putExtra(EXTRA_FILENAME, url);
                                cast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(cast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean save = false;
                if (null != pl) {
                    // plId keeps the original id for error broadcasts, since pl may later be
                    // cleared or replaced by the built playlist.
                    String plId = pl.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra asks for it and the name is not empty; a
                    // null name passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    save = (!("".equals(filename)) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Cancelled before expansion started: reported here, and the status check
                    // below skips a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        pl = null;
                    } else {
                        final Resources resources = getResources();
                        if (null != pl && null != resources) {
                            // A new expander per request, kept in the field so onStartCommand and
                            // onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (null != expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // These fields are copied from the current playlist so the built
                                // one keeps them; only the tracks come from the resource arrays.
                                expander.ptr = pl.ptr;
                                expander.alt = pl.alt;
                                expander.format = pl.format;
                                expander.weightString = pl.weightString;
                                // The four arrays are passed to setTracks and the result of
                                // build() replaces pl.
                                pl = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            } else pl = null;
                        } else pl = null;
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else {
                        if (null != pl) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out.
                            AudioService.onPlaylistExpanded(pl);
                            if (null != pl) {
                                Intent cast = new Intent();
                                cast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                cast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                cast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(cast);
                            }
                            // The save runs after the expanded broadcast; savePlaylist then moves
                            // the status to SAVED or ERROR_SAVING, so EXPANDED is not the final
                            // stored status.
                            if (save) {
                                savePlaylist(pl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plId);
                        }
                    }
                } else {
                    // No current playlist to expand, so the error carries neither a file name nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; a null current playlist or an
                // empty name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; the cancelled flag is set in onStartCommand.
            }
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts and the preferences feed the static queries, so
     * both are updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFSKEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (null != ed) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast runs.
                ed.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before loading, so the age measured below excludes how long
                // the load itself took.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status as it was, a failed one sets ERROR_LOADING;
                // both return null.
                if (loader.isCancelled() || loader.hasError()) {
                    // Cancelled or failed; nothing to return
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    boolean reject = false;
                    long age = now - loader.timestamp;
                    // Example: max age one day (86,400,000 ms) and a timestamp 90,000,000 ms
                    // before now gives age over the limit, so STALE and null. A timestamp in the
                    // future gives negative age and is also rejected; a max age of 0 or less skips
                    // the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        reject = true;
                    }
                    if (reject) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only an accepted load builds a playlist, marks it FRESH and passes it to
                        // AudioService; the caller stores it as current.
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ce) {
                ce.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        boolean error = (null == pl || null == filename || "".equals(filename));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, and onDestroy leaves it running because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (null != loader) {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ce) {
                    ce.printStackTrace();
                    error = true;
                }
            } else return;
        }
        // Bad input and a failed write both end here, storing ERROR_SAVING and broadcasting with
        // the file name.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent cast = new Intent();
        cast.setAction(BROADCAST_PLAYLIST_SAVED);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(cast);
    }

    /**
     * EXTRA_STATUS is taken from the current field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent cast = new Intent();
        cast.setAction(BROADCAST_ERROR);
        cast.addCategory(Intent.CATEGORY_DEFAULT);
        cast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) cast.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) {
            cast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(cast);
    }
}
