/*
 * Loads, expands and saves one playlist on the IntentService worker thread, choosing the work by
 * the intent action (LOAD, EXPAND or SAVE). Each step records a PlaylistStatus in a volatile field
 * and also in private SharedPreferences, so the static helpers such as readStatus and
 * isLoadingOrExpanding can report progress to other components. Results go out as local
 * broadcasts, and the process-wide static currentPlaylist is updated; AudioService is told about
 * loaded and expanded playlists. EXPAND works from currentPlaylist, so it needs an earlier
 * successful LOAD or a setCurrentPlaylist call, or else it ends in ERROR_EXPANDING. CANCEL is
 * caught in onStartCommand, so it takes effect at once instead of waiting in the queue.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio181768_PlaylistManager extends IntentService {

    /**
     * The status is kept in this preferences file under PM_STATUS_KEY, so it outlives the service
     * instance and can be read through any ContextWrapper.
     */
    private static final String PM_PREFS_NAME = "com.AlteZo.Radio181768.PlaylistManager";
    private static final String PM_STATUS_KEY = "STATUS";

    /** The current Playlist */
    private static Playlist currentPlaylist;
    /** The current Playlist PlaylistLoader */
    private volatile Playlist.PlaylistLoader loader;
    /** The current Playlist PlaylistExpander */
    private volatile Playlist.PlaylistExpander expander;

    /** Set to true when an ACTION_CANCEL intent is received. */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it and stays inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio181768_PlaylistManager() {
        super("Radio181768_PlaylistManager");
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist. Without the
     * extra, onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context who, String filename) {
        Intent loadIntent = new Intent("com.AlteZo.Radio181768.PlaylistManager.action.LOAD", null, who, Radio181768_PlaylistManager.class);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
    
    /**
     * Returns null on every failure, each time after setting a matching status, except on
     * cancellation, where no status is set. The loader is kept in a field so that onStartCommand
     * and onDestroy can mark it cancelled while load runs. Only a successful path reaches
     * AudioService.onPlaylistLoaded, because every other path returns first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when loading began,
                // not from when it ended.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasError()) {
                    // A loader error is recorded as ERROR_LOADING. A cancellation sets no status
                    // here, and onHandleIntent records it.
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // If too old
                long age = currentTime - loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                // currentTime, age is 90000000, which is over the limit, so the status is STALE
                // and null is returned. A timestamp in the future gives a negative age and also
                // counts as stale. With maxAgeMillis 0 the check is skipped.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
            AudioService.onPlaylistLoaded(result);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PM_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(PM_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.AlteZo.Radio181768.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, leads straight to ERROR_SAVING and an error
     * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is broadcast. The loader
     * field is replaced by one that wraps this playlist; onDestroy leaves it alone while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        boolean savingFailed = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {

                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    savingFailed = true;
                }
            } else {
                return;
            }
        } else {
            savingFailed = true;
        }
        if (savingFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first and then persisted, so the broadcasts here and the static readers
     * agree once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PM_STATUS_KEY, newStatus);
     }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // Unlike apply, commit writes synchronously, so a readStatus call made after
                // setStatus returns sees the new value.
                prefsEditor.commit();
            }
        }
    }    
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status first; every
     * call in this class comes right after a setStatus. The filename and id extras are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.AlteZo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted value, not the field, so they work from any component
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked CANCELLED, unless the status is
        // SAVING, so that a save in progress is not interrupted by teardown.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.AlteZo.Radio181768.PlaylistManager.action.LOAD".equals(action)) {
                
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole handling of the intent.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the limit is 86400000 ms, which is 24 hours;
                // createLoadIntent always passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadedPlaylist = null;

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loadPlaylist returns and takes precedence, so
                    // even a loaded playlist is dropped: currentPlaylist is not replaced and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {
                        // Loading succeeded
                        if (loadedPlaylist != null) {
                            // Notify UI that playlist has been loaded

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on an uncancelled load that returned a
                            // playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;

                    } else {

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, which lets receivers tell the reasons apart.
                        broadcast.putExtra("com.AlteZo.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;

                    }
                }

            } else if ("com.AlteZo.Radio181768.PlaylistManager.action.EXPAND".equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is copied into a local so that the whole expansion uses one
                // template, even if setCurrentPlaylist is called meanwhile.
                Playlist templatePlaylist = currentPlaylist;
                Playlist playlist = null;

                if (templatePlaylist != null) {

                    String playlistId = templatePlaylist.id;

                    // Each resource id defaults to 0, which is not a valid resource id, so the
                    // intent must carry all four for the getStringArray calls below to succeed.
                    int filesResId = intent.getIntExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off the save after expanding. A null filename passes
                    // this test, but savePlaylist then rejects it and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;

                    } else {
                        
                        if (templatePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in a field so that a CANCEL handled in
                                // onStartCommand, or onDestroy, can call cancel on it during
                                // setTracks or build.
                                expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] d = res.getStringArray(descriptionsResId);
                                    final String[] types = res.getStringArray(trackTypesResId);

                                    // The template's source, ptr, alt and format values are copied
                                    // onto the expander before build, so the new playlist keeps
                                    // them while its tracks come from the resource arrays.
                                    expander.source = templatePlaylist.source;
                                    expander.ptr = templatePlaylist.ptr;
                                    expander.alt = templatePlaylist.alt;
                                    expander.format = templatePlaylist.format;

                                    playlist = expander.setTracks(files, titles, d, types).build();
                                }
                            }
                        }
                    }

                    // This check comes after build, so a cancel that arrived during expansion wins
                    // over a playlist that was built anyway.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread within this intent, so the
                        // status goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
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

            } else if ("com.AlteZo.Radio181768.PlaylistManager.action.SAVE".equals(action)) {

                // SAVING is set even before the inputs are checked; savePlaylist sets it again
                // when they are valid, or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Radio181768_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
                
            } else if ("com.AlteZo.Radio181768.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled immediately instead of being queued behind running work
        if (intent != null) {
            String action = intent.getAction();
            if ("com.AlteZo.Radio181768.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is read by onHandleIntent: a LOAD checks it after loading, and an
                // EXPAND checks it before starting.
                cancelled = true;
                if (loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, so onDestroy runs its own cancellation, and
                // IntentService drops the intents that are still queued.
                stopSelf();
            }
        }
        // The super call queues this intent for onHandleIntent, a CANCEL as well, where the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
