/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and may reject it as too old, EXPAND rebuilds the current playlist from
 * string-array resources and may save it, and SAVE writes the current playlist to a file. Each of
 * these records a PlaylistStatus in a volatile field and in SharedPreferences, which the static
 * isLoading, isSaving and isExpanding read, and results go out through LocalBroadcastManager.
 * EXPAND and SAVE read the static current playlist stored by LOAD, EXPAND or setCurrentPlaylist.
 * CANCEL is caught in onStartCommand on the main thread and flags the running loader or expander.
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

public class Radio181779_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL takes effect earlier, in onStartCommand, and does
     * nothing once it reaches the worker.
     */
    public static final String ACTION_LOAD = "com.AlteZo.Radio181779.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.AlteZo.Radio181779.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE= "com.AlteZo.Radio181779.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.AlteZo.Radio181779.PlaylistManager.action.CANCEL";

    /**
     * Result actions are sent with LocalBroadcastManager, so only receivers registered with it in
     * this process get them. Failures, including cancellation, go out as ERROR with the status
     * name, except a load that ended without a playlist, which is NOT_LOADED.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.AlteZo.Radio181779.PlaylistManager.broadcast.ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. Here it applies only when a LOAD intent has no max-age
     * extra; createLoadIntent always puts 0, which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // Default maximum playlist age is 1 day

    /**
     * Preferences file that holds the persisted status under STATUS_KEY as a PlaylistStatus
     * constant name.
     */
    private static final String SHARED_PREFS_NAME = "com.AlteZo.Radio181779.PlaylistManager";
    private static final String ACTION_PREFIX = "com.AlteZo.Radio181779.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.AlteZo.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread replaces these in onHandleIntent while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Status of this instance's latest step; broadcastError and the NOT_LOADED broadcast send its
     * name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
     * afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance and other classes can read it; written
     * on the worker thread after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a load started with this
     * intent accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio181779_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a reference
     * to the service; an expand counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here too, the same as in isLoading.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status.equals(PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio181779_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Radio181779_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for the CANCEL action and stop playlist loading/expanding if required.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread as each intent arrives, so this reaches a
            // load or expand that the worker is still running.
            cancelled = true;
            // The loader is cancelled by writing its state field, the expander through cancel();
            // either may be a finished one left from an earlier intent.
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stop any asynchronous methods still running.
     * Cancel loading or expanding if still pending or running.
     * (Saving operations are left to complete).
     */
    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, because savePlaylist reuses playlistLoader to
        // write the file; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Read the status of playlist operations from SharedPreferences
     *
     * @param context context used to open the SharedPreferences
     * @return latest playlist status as a PlaylistStatus enum
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when no status has been saved yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name; saveStatus writes name(), which matches.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Record status as a class variable and also save to SharedPreferences
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts; the preference serves the static is*
        // queries.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * @param filename
     * @param maxDownloadedPlaylistAgeMillisecs maximum playlist age, 0 or less for no limit
     * @return the loaded and parsed playlist
     */
    private Playlist loadPlaylist(String filename, long maxDownloadedPlaylistAgeMillisecs) {
        // Returns null when the playlist is stale, missing or unreadable, or the load was
        // cancelled. The status set here tells which, except for cancellation, which leaves
        // LOADING for onHandleIntent to turn into CANCELLED_LOADING.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent loading does not count towards the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled loader without an error matches neither branch and leaves the status
                // unchanged.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long creationTime = playlistLoader.timestamp;
                    // If the playlist is checked for age
                    if (maxDownloadedPlaylistAgeMillisecs > 0) {
                        // Example: with a limit of 86,400,000 ms and a playlist stamped 90,000,000
                        // ms before currentTime, the age exceeds the limit and the result is
                        // STALE. A timestamp after currentTime gives a negative age and is also
                        // STALE.
                        long ageOfPlaylistMillisecs = currentTime - creationTime;
                        if (ageOfPlaylistMillisecs < 0 || ageOfPlaylistMillisecs > maxDownloadedPlaylistAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // Load the playlist
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            //---------------------------------------------
            // LOAD playlist
            //---------------------------------------------
            if (ACTION_LOAD.equals(action)) {

                // Persisted first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // Get the maximum playlist age
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Get the playlist file name
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING; the error broadcast then
                // carries no filename for null and an empty one for "".
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Report the cancellation if loading was cancelled
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Return a broadcast with an intent which will include the playlist if it was loaded
                    if (playlist != null) {
                        // Set and broadcast intents to inform that we've succesfully finished loading the playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers that call getCurrentPlaylist see the
                        // new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // The playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loading failed, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                //----------------------------------------
                // EXPAND playlist if requested
                //----------------------------------------
            } else if (ACTION_EXPAND.equals(action)) {
                // Persisted, so isLoading, isSaving and isExpanding all report true while
                // expanding.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;

                // Expanding works on the playlist stored by an earlier load or expand; without one
                // the result is ERROR_EXPANDING, broadcast with neither filename nor id.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // Get the resource ids for the files, titles, descriptions and track types
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Whether the playlist is to be saved after expanding
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than ""; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveCurrentPlaylist = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        // Get the resources used
                        Resources resources = (currentPlaylist != null) ? getResources() : null;
                        if (resources != null) {
                            // Set off a new playlist expander
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                // Expand the playlist with the track arrays from the resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.ptr = currentPlaylist.ptr;
                                playlistExpander.alt = currentPlaylist.alt;
                                playlistExpander.format = currentPlaylist.format;
                                playlistExpander.weightString = currentPlaylist.weightString;
                                // A CANCEL that arrives during setTracks or build is caught by the
                                // isCancelled check below.
                                playlist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first; then the stored playlist is replaced and
                            // EXPANDED is broadcast with the new id.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // Broadcast that the playlist was expanded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Save the playlist if requested
                            if (saveCurrentPlaylist) {
                                // Runs within this same intent, moving the status from EXPANDED to
                                // SAVING and then to SAVED or ERROR_SAVING, each with its matching
                                // broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                //--------------------------------------
                // SAVE "expanded" playlist if requested
                //--------------------------------------
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with no current playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field, which onDestroy leaves alone while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps a successful save from falling through to the error
                    // report; an IOException falls through to it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status field, so callers set the error status first; filename and id are added
     * only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current status as an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
