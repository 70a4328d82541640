package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.AlteZo.Playlist.PlaylistExpander;
import com.AlteZo.Playlist.PlaylistLoader;
import com.AlteZo.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * status change is stored both in a field and in SharedPreferences, so the static is* queries can
 * read it without a service instance.
 */
public class Radio181758_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.AlteZo.Radio181758.PlaylistManager.";
    private static final String ACTION_LOAD = "com.AlteZo.Radio181758.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.AlteZo.Radio181758.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.AlteZo.Radio181758.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.AlteZo.Radio181758.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.AlteZo.Radio181758.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_DOMAIN = "com.AlteZo.Radio181758.PlaylistManager";
    private static final String STATUS = "STATUS";
    
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Set to true by onStartCommand when a CANCEL request arrives.
    private volatile boolean cancelled;
    
    // The playlist most recently loaded or expanded by this service.
    private static Playlist currentPlaylist;
    
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Radio181758_PlaylistManager() {
        super("Radio181758_PlaylistManager");
    }
    
    /**
     * Creates an Intent that makes this service load the playlist from the given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio181758_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. An Intent without this
        // extra gets the one-day default in onHandleIntent instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Loads the playlist stored in the given file. A positive maxAge makes a file older than
     * maxAge milliseconds stale, in which case no playlist is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // This is taken before the read, so the time spent reading is not added to the
                // file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the read was cancelled or failed, null is returned; a cancel leaves the status
                // as the caller set it, a failure sets ERROR_LOADING.
                if (this.loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!this.loader.isCancelled()) {
                    long age = now - this.loader.timestamp;
                    // A positive maxAge marks the file stale if it is too old or if its timestamp
                    // is in the future. Example: with maxAge 86400000 and a file written 25 hours
                    // ago, age is 90000000, which is over the limit, so the result is STALE and no
                    // playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //create the playlist object
                        loadedPlaylist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads, never about stale ones.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } //end try
            catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } return loadedPlaylist;
    } //end loadPlaylist method
    
    /**
     * Read the current Playlist's status field from the preferences.
     * @param ctx a ContextWrapper object, required to open the SharedPreferences object.
     * @return the current PlaylistStatus if it could be retrieved or UNKNOWN if it could not 
     * for whatever reason.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_DOMAIN, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String value = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // constant, so renaming a PlaylistStatus constant breaks values already stored.
            ps = PlaylistStatus.valueOf(value);
        } return ps;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Saves the given playlist (header fields and records) to the file specified in playlistFileName.
     * @param playlist the playlist to save.
     * @param playlistFileName the name of the file in which the playlist contents have to be saved.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // With a null or empty file name, ERROR_SAVING is reported and the error broadcast may
        // carry no file name.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            //bad parameters - nothing to do
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this writer, so onDestroy and CANCEL act on the save
            // rather than on an earlier load.
            this.loader = new PlaylistLoader(playlist);
            
            if (this.loader != null) {
                try {
                    this.loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    //let the caller know
                    broadcastError(playlistFileName, null);
                }
            }
        }
    } //end savePlaylist method
    
    /**
     * The field and the stored value are always updated together. commit() writes synchronously,
     * so readers on other threads see the new status once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }
    
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_DOMAIN, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(ACTION_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the current status field, so setStatus must run before this method for the
        // broadcast to carry the right status.
        errIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFileName != null) {
            errIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        } if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(errIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.EXPANDING;
    }
    
    /**
     * This also returns true while expanding. The value comes from preferences, so it reflects the
     * last setStatus even after the service has stopped.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        //don't stop the saving task if the service is destroyed
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = LoaderState.CANCELLED;
                }
            }
        } if (this.builder != null) {
            if (this.builder.isPending() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        } super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. It is called on a worker thread with
     * requests to load or expand or save a playlist arriving in Intents.
     *
     * @param intent the Intent carrying the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day. createLoadIntent always sends
                // 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //one day
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    //let the caller know
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Check if the loading process was not cancelled while we were waiting.
                    if (this.cancelled    //cancelled was set to true onStartCommand if CANCEL was requested
                        || this.loader != null && this.loader.isCancelled()
                        || this.builder != null && this.builder.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        //let the caller know
                        broadcastError(playlistFileName, null);
                    } else {
                        if (playlist == null) {
                            final Intent err = new Intent();
                            err.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            err.addCategory(Intent.CATEGORY_DEFAULT);
                            err.putExtra(EXTRA_STATUS, this.status.name());
                            err.putExtra(EXTRA_FILENAME, playlistFileName);
                            this.broadcaster.sendBroadcast(err);
                        } else {
                            if (playlist != null) {
                                final Intent success = new Intent();
                                success.setAction(ACTION_PLAYLIST_LOADED);
                                success.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                success.putExtra(EXTRA_FILENAME, playlistFileName);
                                success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(success);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { //if (ACTION_LOAD...)
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND in this process,
                // and fails with ERROR_EXPANDING if there is none.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    //nothing to expand - let the caller know
                    broadcastError(null, null);
                } else {
                    String playlistId = originalPlaylist.id;
                    // A missing extra yields 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    Playlist playlist = null;
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding 
                        = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // This check runs before building, so a CANCEL that arrives first skips
                    // resource reads altogether.
                    if (this.cancelled) { //if it was cancelled before we could even start expanding
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        final Resources res = this.getResources();
                        if (res != null) {
                            this.builder = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (this.builder != null) {
                                final String[] filePaths = res.getStringArray(filesArrayId),
                                               titles = res.getStringArray(titlesArrayId),
                                               descriptions = res.getStringArray(descriptionsArrayId),
                                               types = res.getStringArray(typesArrayId);
                                //the expanded playlist gets the header fields of the original one
                                this.builder.ptr = originalPlaylist.ptr;
                                this.builder.alt = originalPlaylist.alt;
                                this.builder.format = originalPlaylist.format;
                                this.builder.weightString = originalPlaylist.weightString;
                                playlist = this.builder.setTracks(
                                    filePaths, titles, descriptions, types
                                ).build();
                            }
                        }
                    } if ((this.builder != null && this.builder.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        final Intent success = new Intent();
                        success.setAction(ACTION_PLAYLIST_EXPANDED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // a later SAVE writes the expanded list.
                        setCurrentPlaylist(playlist);
                        success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(success);
                        
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        //let the caller know 
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) { //if (ACTION_EXPAND...)
                this.setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //CANCEL is handled in onStartCommand
            }
        }
    } //end onHandleIntent method
    
    /**
     * Handles CANCEL requests immediately, before they are queued for the worker thread.
     *
     * @param intent The Intent supplied to {@link android.content.Context#startService}.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     *
     * @return the value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*CANCEL stops the running LOAD/EXPAND actions and the service*/
        if (intent != null) {
            // This runs on the main thread before the Intent is queued, so CANCEL reaches a
            // request that is already running. The queued copy is ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true; //stop any running LOAD/EXPAND actions
                if (this.loader != null) {this.loader.state = LoaderState.CANCELLED;} //stop loading
                if (this.builder != null) {this.builder.cancel();} //stop expanding
                // stopSelf() with no id stops the service whatever requests are still queued.
                this.stopSelf();
        } } return super.onStartCommand(intent, flags, startId);
    } //end onStartCommand(Intent, int, int) method
    
} //end class Radio181758_PlaylistManager
