/*
 * Runs playlist load, expand and save requests as an IntentService, handling queued intents one at
 * a time on a worker thread and reporting results through local broadcasts and static AudioService
 * callbacks. A load reads a file through a Playlist.PlaylistLoader and keeps the result in a
 * static field. An expand builds a new playlist from that kept one plus string-array resources,
 * and a save writes the kept one out. Every status change goes both to a field and to private
 * SharedPreferences, so the static readStatus and is... helpers can report progress to other
 * components. A CANCEL intent is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

public class Radio181766_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it for its STATUS extra and
     * onDestroy checks it for SAVING. It is volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save; onStartCommand and onDestroy may mark it cancelled
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander of the most recent expand, kept after it finishes, so a later LOAD handled by the
     * same instance also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared in this class, so later loads and expands handled
     * by this instance take their cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance: it holds the last loaded or expanded playlist,
     * is the input to EXPAND and SAVE, and can also be replaced through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Radio181766_PlaylistManager() {
        super("Radio181766_PlaylistManager");
    }

    /**
     * Instantiates an Intent to load a Playlist.
     * @param aContext Context - the context of the calling activity.
     * @param aFilename String - the filename of the Playlist to load.
     * @return Intent - the Intent to load a Playlist, accepting a Playlist of any age.
     */
    static Intent createLoadIntent(final Context aContext, final String aFilename) {
    	// Explicit intent for this service; onHandleIntent matches this action string and reads
    	// the two extras below.
    	final Intent result = new Intent("com.AlteZo.Radio181766.PlaylistManager.action.LOAD", null, aContext, Radio181766_PlaylistManager.class);
    	final String filename = aFilename;
    	result.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
    	// A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
    	// onHandleIntent would use its 24-hour default.
    	result.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return result;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel
     * the status stays LOADING.
     */
    private Playlist loadPlaylist(final String aFilename, final long aMaxAgeMillisecs) {
        final long maxAgeMillisecs = aMaxAgeMillisecs;
        storage = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (null != storage) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                final long nowMillisecs = System.currentTimeMillis();
                storage.load(this, aFilename);
                if (!storage.isCancelled() && !storage.hasError()) {
                    // Example: a maximum of 3600000 and a timestamp two hours back give an age of
                    // 7200000, which exceeds the maximum, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also STALE.
                    final long ageMillisecs = nowMillisecs - storage.timestamp;
                    // a maximum age of 0 or less accepts a Playlist of any age
                    if ((0 < maxAgeMillisecs) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = storage.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (storage.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfe) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ie) {
                ie.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the status that setStatus last committed, so any component can ask without reaching a
     * service instance; it returns UNKNOWN when nothing is stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper aContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used by saveStatus.
        final String prefsName = "com.AlteZo.Radio181766.PlaylistManager";
        final SharedPreferences prefs = aContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                final String defaultStatus = PlaylistStatus.UNKNOWN.name();
                final String statusName = prefs.getString("STATUS", defaultStatus);
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }
    
    /**
     * Gets the prefix string prepended to the intent action names.
     * @return String - the prefix, ending with a dot.
     */
    public static String getPackagePrefix() {
        // Only the action and broadcast names start with this prefix. The extra keys use
        // "com.AlteZo.PlaylistManager." instead.
        return "com.AlteZo.Radio181766.PlaylistManager.";
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(final Playlist aPlaylist) {
        loadedPlaylist = aPlaylist;
    }
    
    /**
     * Saves through a fresh loader that wraps the playlist; storage now points to it, and
     * onDestroy leaves it alone while the status is SAVING. Either outcome is broadcast:
     * PLAYLIST_SAVED with the filename, or ERROR with STATUS ERROR_SAVING.
     */
    private void savePlaylist(final Playlist aPlaylistToSave, final String aFilenameToSave) {
        final boolean firstParamValidated = ((null != aPlaylistToSave));
        // An empty filename fails validation just like a null one.
        final boolean secondParamValidated = ((null != aFilenameToSave) && !"".equals(aFilenameToSave));
        if (!firstParamValidated || !secondParamValidated) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves out the FILENAME extra.
            broadcastError(aFilenameToSave, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(aPlaylistToSave);
            if (null == storage) {
            	return;
            }
            
            try {
                storage.save(this, aFilenameToSave);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(aFilenameToSave);
            }
            catch (final IOException ie) {
                ie.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(aFilenameToSave, null);
            }
        }
    }

    /**
     * Updates the field before committing to preferences, so a broadcastError called afterwards
     * reports the new status and readStatus in other components sees it.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        this.status = aStatus;
        this.saveStatus("STATUS", aStatus);
    }

    private void broadcastPlaylistSaved(final String aFilenameSaved) {
        final Intent result = new Intent();
        result.setAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", aFilenameSaved);
        broadcastManager.sendBroadcast(result);
    }
    
    private void saveStatus(final String aKey, final PlaylistStatus aStatus) {
        final String prefsName = "com.AlteZo.Radio181766.PlaylistManager";
        final SharedPreferences prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString(aKey, aStatus.name());
                // commit writes synchronously on the calling worker thread, so the value is stored
                // before onHandleIntent moves on to its next step.
                edit.commit();
            }
        }
    }
    
    /**
     * Callers set the failing status first, because the STATUS extra is read from the field; a
     * null filename or id leaves that extra out.
     */
    private void broadcastError(final String aFilename, final String aPlaylistId) {
        final Intent result = new Intent();
        result.setAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.AlteZo.PlaylistManager.extra.STATUS", this.status.name());
        if (null != aFilename) {
            result.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", aFilename);
        }
        if (null != aPlaylistId) {
            result.putExtra("com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        }
        broadcastManager.sendBroadcast(result);
    }
    
    /**
     * Gets the loaded or expanded playlist.
     * @return Playlist - the last-loaded or last-expanded Playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Returns true if a playlist has status EXPANDING.
     * @return boolean - true if a Playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper aContext) {
        final PlaylistStatus status = readStatus(aContext);
        final boolean result = PlaylistStatus.EXPANDING == status;
        return result;
    }
    
    /**
     * Answers from the committed status rather than from a running service, and counts either
     * LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper aContext) {
        final PlaylistStatus status = readStatus(aContext);
        final boolean result = ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
        return result;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper aContext) {
        final PlaylistStatus status = readStatus(aContext);
        final boolean result = ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
        return result;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While the status is SAVING, the loader is not marked cancelled, so a save in progress is
    	// left to finish; otherwise a pending or running load is cancelled.
    	if ((PlaylistStatus.SAVING != this.status) && (null != storage)) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	}
    	
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent aIntent) {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within one instance.
        if (null != aIntent) {
            final String action = aIntent.getAction();
            if ("com.AlteZo.Radio181766.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the filename is checked, so status readers see that
                // the request has started.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = aIntent.getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");
                // Without this extra a 24-hour limit applies; createLoadIntent sends 0 to accept a
                // playlist of any age.
                final long maxAgeMillisecs = aIntent.getLongExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);//24 hours
                if ((null == filename) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlistToLoad = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over any result: the cancel flag, a cancelled
                    // loader, or a cancelled expander left from an earlier EXPAND each report
                    // CANCELLED_LOADING and drop the playlist.
                    if (this.cancelled || ((null != storage) && storage.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null != playlistToLoad) {
                        if (null != playlistToLoad) {
                            final Intent result = new Intent();
                            result.setAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getLoadedPlaylist
                            // gets this playlist.
                            loadedPlaylist = playlistToLoad;
                            result.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
                            result.putExtra("com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", playlistToLoad.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    else {
                        final Intent result = new Intent();
                        result.setAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        {
                        	// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        	result.putExtra("com.AlteZo.PlaylistManager.extra.STATUS", this.status.name());
                        }
                        result.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            }//END if ACTION_LOAD
            else if ("com.AlteZo.Radio181766.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist set by an earlier LOAD, expand or
                // setLoadedPlaylist; with none it fails with ERROR_EXPANDING and an ERROR
                // broadcast with no filename or id.
                final Playlist playlistToExpand = loadedPlaylist;
                String original_id = null;
                if (null == playlistToExpand) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    original_id = playlistToExpand.id;
                    // Each of these four extras must name a string-array resource; together they
                    // supply the track files, titles, descriptions and track types of the new
                    // playlist.
                    final int filesResId = aIntent.getIntExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = aIntent.getIntExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = aIntent.getIntExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = aIntent.getIntExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String defaultFilename = "";
                    final String filename = aIntent.getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a missing one does not: a null
                    // filename with the flag set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !defaultFilename.equals(filename) && aIntent.getBooleanExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Snapshot of the cancel flag before expanding; a cancel that arrives during
                    // build is detected later through expander.isCancelled().
                    final boolean wasCancelled = this.cancelled;
                    final Playlist expandedPlaylist;
                    if (wasCancelled) {
                        expandedPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else if (null != playlistToExpand) {
                        final Resources resources = this.getResources();
                        if (null != resources) {
                            // The new expander takes the source's id and name, and four more
                            // fields are copied from the source before build.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander == null)
                            	{
                            	expandedPlaylist = null;
                            	}
                            else {
                            	String[] albumArtistFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.ptr = playlistToExpand.ptr;
                                expander.alt = playlistToExpand.alt;
                                expander.format = playlistToExpand.format;
                                expander.weightString = playlistToExpand.weightString;
                                expandedPlaylist = expander.setTracks(albumArtistFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                        else {
                        	expandedPlaylist = null;
                        }
                    }
                    else {
                    	expandedPlaylist = null;
                    }

                    // a cancelled expander discards its result
                    if (wasCancelled) {
                        // the cancel was already reported above
                    }
                    else if ((null != expander) && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original_id);
                    }
                    else if (null == expandedPlaylist) {
                        // Reached when resources were unavailable or build returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, original_id);
                    }
                    else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded result, whose id the broadcast
                        // carries.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            final Intent result = new Intent();
                            result.setAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so the expanded playlist becomes what
                            // getLoadedPlaylist returns and the input to later EXPAND and SAVE
                            // intents.
                            loadedPlaylist = expandedPlaylist;
                            result.putExtra("com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // Saving happens only after a successful expansion, on the same worker
                        // thread, and sends its own PLAYLIST_SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            }
            else if ("com.AlteZo.Radio181766.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is committed here so isSavingOrExpanding reports true before validation;
                // savePlaylist then sets it again or switches to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filenameToSave = aIntent.getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");
                this.savePlaylist(loadedPlaylist, filenameToSave);
            }
            else if ("com.AlteZo.Radio181766.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent aIntent, final int aFlags, final int aStartId) {
        // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would see
        // CANCEL only after the current request, so the flag and the cancel calls reach a load or
        // expand still in progress.
        if ((null != aIntent) && "com.AlteZo.Radio181766.PlaylistManager.action.CANCEL".equals(aIntent.getAction())) {
            this.cancelled = true;
            if (null != storage) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The superclass still queues CANCEL, which later reaches onHandleIntent and does nothing
        // there.
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }
}
