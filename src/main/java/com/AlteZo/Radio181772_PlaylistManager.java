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
 * An {@link IntentService} subclass for handling asynchronous Radio181772_PlaylistManager tasks requested. All requests are handled on the
 * single thread provided by the IntentService (see {@link IntentService}). Broadcasts are sent back to the caller, on the main
 * thread, to indicate the status of these tasks.
 * <p>
 * {@link Radio181772_PlaylistManager} allows loading, expanding, and saving entire playlists. At any given time only one playlist
 * can be loaded; loading a new playlist replaces the current playlist.
 * <p>
 * Broadcast actions:
 * <ul>
 *     <li>PLAYLIST_LOADED</li>
 *     <li>PLAYLIST_NOT_LOADED</li>
 *     <li>PLAYLIST_EXPANDED</li>
 *     <li>PLAYLIST_SAVED</li>
 *     <li>ERROR</li>
 * </ul>
 * <dl>
 *     <dt>PLAYLIST_LOADED</dt>
 *     <dd>
 *         <p>The PLAYLIST_LOADED action is broadcast when {@link #loadPlaylist(String, long)} returns a non-null playlist.</p>
 *         <p>These extended data are sent with this action:</p>
 *            <dl>
 *                <dt><code>{@link #EXTRA_FILENAME}</code> (String)</dt>
 *                <dd>the full path to the file of the newly loaded playlist</dd>
 *                <dt><code>{@link #EXTRA_PLAYLIST_ID}</code> (String)</dt>
 *                <dd>the id of the newly loaded playlist</dd>
 *            </dl>
 *     </dd>
 *
 *     <dt>PLAYLIST_NOT_LOADED</dt>
 *     <dd>
 *         <p>The PLAYLIST_NOT_LOADED action is broadcast when {@link #loadPlaylist(String, long)} returns null.</p>
 *         <p>These extended data are sent with this action:</p>
 *         <dl>
 *             <dt><code>{@link #EXTRA_STATUS}</code> (String)</dt>
 *             <dd>the status of the playlist loader when {@link #loadPlaylist(String, long)} returned null</dd>
 *             <dt><code>{@link #EXTRA_FILENAME}</code> (String)</dt>
 *             <dd>the full path to the file that was attempted to be loaded</dd>
 *         </dl>
 *     </dd>
 *
 *     <dt>PLAYLIST_EXPANDED</dt>
 *     <dd>
 *         <p>The PLAYLIST_EXPANDED action is broadcast when expanding the current playlist produces a non-null playlist.</p>
 *         <p>These extended data are sent with this action:</p>
 *         <dl>
 *             <dt><code>{@link #EXTRA_PLAYLIST_ID}</code> (String)</dt>
 *             <dd>the id of the newly expanded playlist</dd>
 *         </dl>
 *     </dd>
 *
 *     <dt>PLAYLIST_SAVED</dt>
 *     <dd>
 *         <p>The PLAYLIST_SAVED action is broadcast after a playlist has been saved successfully by
 *         {@link #savePlaylist(Playlist, String)}.</p>
 *         <p>These extended data are sent with this action:</p>
 *         <dl>
 *             <dt><code>{@link #EXTRA_FILENAME}</code> (String)</dt>
 *             <dd>the full path to the file of the saved playlist</dd>
 *         </dl>
 *     </dd>
 *
 *     <dt>ERROR</dt>
 *     <dd>
 *         <p>The ERROR action is broadcast when an error occurs while loading, expanding or saving a playlist.</p>
 *         <p>These extended data are sent with this action:</p>
 *         <dl>
 *             <dt><code>{@link #EXTRA_STATUS}</code> (String)</dt>
 *             <dd>the status of the playlist loader/expander/writer as of the error</dd>
 *             <dt><code>{@link #EXTRA_FILENAME}</code> (String) - optional</dt>
 *             <dd>the full path to the file that was attempted to be loaded or saved</dd>
 *             <dt><code>{@link #EXTRA_PLAYLIST_ID}</code> (String) - optional</dt>
 *             <dd>the playlist id of the playlist that was being expanded</dd>
 *         </dl>
 *     </dd>
 *
 * </dl>
 */
public class Radio181772_PlaylistManager extends IntentService {

    /**
     * Action strings must match exactly between the intents built here and the cases in
     * onHandleIntent and onStartCommand.
     */
    static private final String ACTION_PREFIX     = "com.AlteZo.Radio181772.PlaylistManager.";
    static private final String ACTION_LOAD       = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND     = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE       = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL     = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the action and broadcast strings. Senders and receivers
     * must use these constants rather than rebuilding the strings.
     */
    static private final String EXTRA_PREFIX      = "com.AlteZo.PlaylistManager.extra.";
    static private final String EXTRA_FILENAME    = EXTRA_PREFIX + "FILENAME";
    static private final String EXTRA_FILES_RES   = EXTRA_PREFIX + "FILES_RES_ID";
    static private final String EXTRA_TITLES_RES  = EXTRA_PREFIX + "TITLES_RES_ID";
    static private final String EXTRA_DOCS_RES    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TYPES_RES   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static private final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Only the status key is public, so receivers can read the status name sent with NOT_LOADED
     * and ERROR broadcasts.
     */
    static public  final String EXTRA_STATUS      = EXTRA_PREFIX + "STATUS";

    static private final String BROADCAST_PREFIX  = ACTION_PREFIX + "broadcast.";
    static private final String BROADCAST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static private final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_EXPANDED= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static private final String BROADCAST_SAVED   = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static private final String BROADCAST_ERROR   = BROADCAST_PREFIX + "ERROR";

    /**
     * readStatus and saveStatus must use the same file name and the same "STATUS" key, or other
     * components read UNKNOWN.
     */
    static private final String PREFERENCES_NAME  = "com.AlteZo.Radio181772.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. This is the in-memory copy; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current playlist loading/expanding/saving status
    /**
     * Static, so the loaded or expanded playlist outlives a single service instance within the
     * process.
     */
    static private Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel request and read on the worker thread between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

//////////////////////////////////////////////////////////////////////////////
//
//  Constructors
//
//////////////////////////////////////////////////////////////////////////////

    /**
     * Creates the service; the name is used for its worker thread.
     *
     */
    @SuppressWarnings("unused")
    public Radio181772_PlaylistManager() {
        super("Radio181772_PlaylistManager");
    }

//////////////////////////////////////////////////////////////////////////////
//
//  Public/Protected Methods
//
//////////////////////////////////////////////////////////////////////////////

    static PlaylistStatus readStatus(ContextWrapper context) {

        // Returns UNKNOWN when nothing has been saved yet. valueOf throws IllegalArgumentException
        // if a stored name is no longer an enum constant, so renaming a PlaylistStatus constant
        // affects values already stored.
        PlaylistStatus nextStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String savedStatus = PlaylistStatus.UNKNOWN.name();
            if (preferences.contains("STATUS")) {
                savedStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                nextStatus = PlaylistStatus.valueOf(savedStatus);
            }
        }

        return nextStatus;
    }

    /**
     * Returns the action prefix, not the extra prefix.
     */
    public static String getPrefix() {return ACTION_PREFIX;}

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * Get the current playlist being processed.
     *
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * Is the current playlist being expanded?
     *
     * @return true if the current playlist is being expanded and false if it is not
     */
    @SuppressWarnings("unused")
    static boolean isExpanding(ContextWrapper context) {return readStatus(context) == PlaylistStatus.EXPANDING;}

    /**
     * Is the current playlist being loaded or expanded
     *
     * @return true if the current playlist is being loaded or expanded and false if not
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here and in isSaving, so both report true during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the current playlist being saved or expanded?
     *
     * @return true if the current playlist is saving or expanding and false if it is not
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started by this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio181772_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // All replies are local broadcasts, seen only by receivers registered in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer, so it is not marked cancelled. The
        // expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null == intent) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is 86,400,000 ms (24 × 60 × 60 × 1000).
            // createLoadIntent always sends 0 instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60 * 60 * 1000)); // default = one day
            // A null filename produces an error broadcast without a filename extra. An empty one
            // is still sent as "".
            if (null == filename  || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, (String)null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns, so a successfully read playlist is discarded and
            // CANCELLED_LOADING overwrites the status loadPlaylist set. The expander field still
            // holds the last expansion's object, so its cancelled state also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, (String)null);
                return;
            }
            if (null != playlist) {
                if (null != playlist) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on success. On a null result the
                    // previous one stays current.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(Radio181772_PlaylistManager.EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion always works on the current playlist. Without one, the error broadcast has
            // neither a filename nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist;
            if (null != playlist) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast((String)null, (String)null);
                return;
            }
            // A missing id defaults to 0, and getStringArray throws Resources.NotFoundException
            // for 0, so callers must supply all four ids.
            int filesResId        = intent.getIntExtra(EXTRA_FILES_RES, 0);
            int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES, 0);
            int docsResId         = intent.getIntExtra(EXTRA_DOCS_RES, 0);
            int typesResId        = intent.getIntExtra(EXTRA_TYPES_RES, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast((String)null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources localResources = getResources();
                if (null != localResources) {
                    // The expander takes the id and name, then copies the four metadata fields
                    // from the current playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (null != expander) {
                        String[] files        = localResources.getStringArray(filesResId);
                        String[] titles       = localResources.getStringArray(titlesResId);
                        String[] docs         = localResources.getStringArray(docsResId);
                        String[] types        = localResources.getStringArray(typesResId);
                        expander.ptr = playlist.ptr;
                        expander.alt = playlist.alt;
                        expander.format = playlist.format;
                        expander.weightString = playlist.weightString;
                        expandedPlaylist = expander
                                .setTracks(files, titles, docs, types)
                                .build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }

            // A cancelled expander overrides any built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast((String)null, playlistId);
                return;
            }

            if (null != expandedPlaylist) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService.onPlaylistExpanded is passed the expanded playlist, which becomes
                // current just below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (null != expandedPlaylist) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast, so receivers
                    // calling getCurrentPlaylist see it.
                    setCurrentPlaylist(expandedPlaylist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Saving runs after the EXPANDED broadcast, and its SAVING/SAVED or ERROR_SAVING
                // status replaces EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast((String)null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current when this request runs, not when it was queued.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs requests one at a time.
            // A cancel reaching it would only run after the work it should stop.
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
        // The intent is still queued, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

//////////////////////////////////////////////////////////////////////////////
//
//  Private/Inner Methods
//
//////////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Returns null when the loader is cancelled or failed, when the file is stale or
        // missing, or on an I/O error. Each case sets its own status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Time is taken before init, so age is measured from the start of this request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long ageMillis = currentTimeMillis - loader.timestamp;

                // Example: with a max age of 86,400,000 and a file last modified 25 hours ago, the
                // age is 90,000,000, so the file is STALE. A negative age (modified after the
                // current clock) is also stale. A max age of 0 or less skips the check.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // reversing the order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writer for this playlist. onDestroy avoids
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, (String)null);
    }

    /**
     * Every change is kept in memory and persisted, so other components can read it through
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status set last, so callers must call setStatus before this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously. Here it runs on the calling thread, which is
                // normally the worker thread.
                editor.commit();
            }
        }
    }
}
