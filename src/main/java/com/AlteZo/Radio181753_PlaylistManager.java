/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * by local broadcast. The intent's action picks a branch in onHandleIntent. Each branch moves a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and in a private
 * preferences file, so static helpers can read it without a service instance. A successful load or
 * expansion replaces the static current playlist just before its broadcast. Expansion builds on
 * that current playlist, so a load must come first. Cancel intents take effect in onStartCommand,
 * which sets flags that the running job checks afterwards.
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
 * Loads, expands and saves playlists in the background, decoupling the work from the user interface.
 */
public class Radio181753_PlaylistManager extends IntentService {

	/**
	 * Holds the loader from the latest load or save. onStartCommand and onDestroy mark it
	 * CANCELLED, and the load branch checks it once loading returns.
	 */
	private volatile Playlist.PlaylistLoader pl;
	/**
	 * Holds the expander from the latest expansion. onStartCommand or onDestroy cancels it, and
	 * both the load and the expand branches check it.
	 */
	private volatile Playlist.PlaylistExpander pe;
	/**
	 * Set by a cancel intent in onStartCommand on the main thread and read on the worker thread
	 * that runs onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance. Error and not-loaded broadcasts copy its name, and
	 * onDestroy reads it to leave a saving loader alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PACKAGE_NAME = "com.AlteZo.Radio181753.";
	private static final String ACTION_PREFIX = PACKAGE_NAME + "PlaylistManager.";
	// extras use a prefix without the station part
	private static final String EXTRA_PREFIX = "com.AlteZo.PlaylistManager.";
	
	/**
	 * Drops the trailing dot, giving "com.AlteZo.Radio181753.PlaylistManager" as the
	 * preferences file name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Key under which setStatus stores the enum constant's name.
	 */
	private static final String STATUS_PREF = "STATUS";	

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the four string arrays read by the expand branch; a missing extra gives 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance in the process. It is set just before the loaded and expanded
	 * broadcasts and read as the source for expansion and saving.
	 */
	private static Playlist currentPlaylist;
	
	public Radio181753_PlaylistManager() {
		super("Radio181753_PlaylistManager");
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so this load never ends STALE.
	 * Without the extra, the load branch would use a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio181753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return(intent);
	}
	
    static Playlist getCurrentPlaylist(){
    	return(currentPlaylist);
    }
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper context){
    	return(readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    /**
     * Reads the status persisted by setStatus, so it reflects the last job of any instance of this
     * service. With no stored entry it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_PREF)){
    			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return(status);
    }
    /**
     * Writes synchronously with commit, so the value is stored before the job goes on and a later
     * readStatus sees it.
     */
    private void saveStatus(String prefEntryName, PlaylistStatus status){
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null){
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(prefEntryName, status.name());
        		editor.commit();
    		}
    	}
    }
    
    private void setStatus(PlaylistStatus status){
    	this.status = status;
    	saveStatus(STATUS_PREF, this.status);
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. An unknown
     * action or a cancel falls through and does nothing here.
     */
    @Override protected void onHandleIntent(Intent intent) {
    	if (intent == null){
    		return;
    	}    	
    	Playlist loadedPlaylist = null;
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);    		
        	// 86400000 ms is 24 hours; a value of 0 or below disables the age check.
        	final long maxAgeMs = 
        		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	if ((fileName == null) || "".equals(fileName)){
    			setStatus(PlaylistStatus.ERROR_LOADING);
    	        broadcastError(fileName, null);
    			return;
    		}
    		loadedPlaylist = loadPlaylist(fileName, maxAgeMs);
    		// Checked after loading returns, so a cancel that arrives mid-load still ends as
    		// CANCELLED_LOADING even if a playlist came back. That playlist is then neither stored
    		// nor announced.
    		if (cancelled || ((pl != null) && pl.isCancelled()) ||
    				((pe != null) && pe.isCancelled())){
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    		    broadcastError(fileName, null);
    			return;
    		}
        	// null here covers missing, stale, unreadable and loader-error cases, since a
        	// cancelled loader was already caught above.
        	if (loadedPlaylist != null){
                broadcastPlaylistLoaded(loadedPlaylist, fileName);
        	}
        	else {
       	        // broadcast a "playlist not loaded" message
            	Intent baseIntent = new Intent();
            	baseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            	baseIntent.putExtra(EXTRA_STATUS, status.name());
            	baseIntent.putExtra(EXTRA_FILENAME, fileName);
            	broadcastManager.sendBroadcast(baseIntent);	        		
        	}
        	return;
    	}    	
    	if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expansion works on the playlist set by the last successful load or expansion;
    		// without one it reports ERROR_EXPANDING.
    		Playlist currentPl = getCurrentPlaylist();
    		if (currentPl == null){
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    		    broadcastError(null, null);
    			return;
    		}
    		// Kept so the error broadcasts below can name the playlist.
    		String currentPlaylistId = currentPl.id;
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// An empty filename turns saving off. A null one passes this test, leaving
        	// savePlaylist to report ERROR_SAVING if saving was requested.
        	boolean saveAfterExpanding = 
        		!"".equals(fileName) &&
        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
        	Playlist expanded = null;
        	if (cancelled){
        		expanded = null;
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    broadcastError(null, currentPl.id);
    			return;
        	}
        	else {
            	if (currentPl != null) {
                	final Resources r = Radio181753_PlaylistManager.this.getResources();
                	if (r != null) {
                		// The new expander takes the current playlist's id and name plus the four
                		// values copied below, so the result keeps that identity with tracks taken
                		// from the resource arrays.
                		pe = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
                		
                		if (pe != null) {
                		final String[] fileArray = r.getStringArray(filesResId);
                		final String[] titleArray = r.getStringArray(titlesResId);
                		final String[] descArray = r.getStringArray(descriptionsResId);
                		final String[] typeArray = r.getStringArray(trackTypesResId);
                		pe.ptr = currentPl.ptr;
                		pe.alt = currentPl.alt;
                		pe.format = currentPl.format;
                		pe.weightString = currentPl.weightString;
                		// The arrays go in file, title, description, type order; an id left at 0
                		// is passed straight to getStringArray.
                		expanded = pe.setTracks(fileArray, titleArray, descArray, typeArray).build();
                		}
                	}
            	}
        	}
    		// A cancel during building takes precedence over any result, so nothing is stored,
    		// broadcast or saved.
    		if ((pe != null) && pe.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    broadcastError(null, currentPlaylistId);
    			return;
    		}
    		else if (expanded != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// Receives the expanded playlist. The current playlist is
    			// replaced only in broadcastPlaylistExpanded below.
    			AudioService.onPlaylistExpanded(expanded);
            	if (expanded != null){
                	broadcastPlaylistExpanded(expanded);
            	}
    			// Saving follows the broadcast, so listeners learn of the expansion before status
    			// moves to SAVING.
    			if (saveAfterExpanding) { 
    				savePlaylist(expanded, fileName);
    			}
	        	return;
    		}
    		else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    		    broadcastError(null, currentPlaylistId);
	        	return;
    		}
    	}
    	if (ACTION_SAVE.equals(action)){
    		// savePlaylist sets SAVING again on valid input; with a null playlist or filename it
    		// goes straight to ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		savePlaylist(Radio181753_PlaylistManager.getCurrentPlaylist(), 
    				intent.getStringExtra(EXTRA_FILENAME));
    		return;
    	}
    	if (ACTION_CANCEL.equals(action)) {
    		
    	}
    }
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
    		final String action = intent.getAction();
    		// Handled here because the worker thread is busy with the job being cancelled. The
    		// intent is still queued below and later ignored by onHandleIntent.
    		if (ACTION_CANCEL.equals(action)){
    	    	cancelled = true;
    	    	if (pl != null) {
    	    		pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	if (pe != null) {
    	    		pe.cancel();
    	    	}
    	    	// Stopping leads to onDestroy, which repeats the cancellation for any loader or
    	    	// expander still pending or running.
    	    	stopSelf();
    	     }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	public void onDestroy() {
    	// A loader used for saving is left to finish, so tearing down the service does not mark a
    	// save in progress as cancelled.
    	if ((status != PlaylistStatus.SAVING) && (pl != null) && 
    			(pl.isPending() || pl.isRunning())) {
    		pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((pe != null) && (pe.isPending() || pe.isRunning())) {
    		pe.cancel();
    	}
        super.onDestroy();
    }

    private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);	        		
    }

    /**
     * The status name tells receivers which step failed or was cancelled. Filename and id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null){
        	intent.putExtra(EXTRA_FILENAME, filename);    		
    	}
    	if (playlistId != null){
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);    		
    	}
    	broadcastManager.sendBroadcast(intent);	        		
    }
    
    /**
     * Wraps the playlist in a new loader and writes it. Invalid input or an IOException ends in
     * ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename){
    	if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
        	pl = new Playlist.PlaylistLoader(playlistToSave);
	    	if (pl != null){
				try {
					pl.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		        	broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Loads a playlist parseable by {@link Playlist.PlaylistLoader}.
     * Returns null if it is missing, stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs){
    	Playlist playlist = null;
    	pl = new Playlist.PlaylistLoader();
    	if (pl != null){
			try {
				// Taken before the read, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				pl.load(this, filename);
				// A loader error sets ERROR_LOADING. A cancel leaves the status for the caller to set.
				if (pl.isCancelled() || pl.hasError()){
					if (pl.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return(null);
				}
				// Example: with maxAgeMs 86400000 and a timestamp 90000000 ms before now, the age
				// exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				final long playlistAgeMs = now - pl.timestamp;
				if ((maxAgeMs > 0) && ((playlistAgeMs < 0) || (playlistAgeMs > maxAgeMs))){
					setStatus(PlaylistStatus.STALE);
        			return(null);
				}
				playlist= pl.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the loaded playlist before broadcastPlaylistLoaded makes
				// it current.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught before the general IOException, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return(playlist);    }
	private void broadcastPlaylistLoaded(Playlist pl, String filename) {
    	Intent baseIntent = new Intent();
    	baseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Set before sending so a receiver that calls getCurrentPlaylist sees the new playlist.
    	setCurrentPlaylist(pl);
    	baseIntent.putExtra(EXTRA_FILENAME, filename);
    	baseIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    	broadcastManager.sendBroadcast(baseIntent);
	}
    private void broadcastPlaylistExpanded(Playlist expanded) {
    	if (expanded != null) {    	
	    	Intent baseIntent = new Intent();
	    	baseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Replaces the current playlist before the broadcast, so receivers and later
	    	// expansions or saves use the expanded one.
	    	setCurrentPlaylist(expanded);
	    	baseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	    	broadcastManager.sendBroadcast(baseIntent);
    	}	    	
    }
}
