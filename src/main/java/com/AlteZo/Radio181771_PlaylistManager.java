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
 * Intents are handled one at a time on a worker thread. CANCEL is picked up in onStartCommand() on
 * the main thread so that it can act while a LOAD or EXPAND is still running. Status is kept in
 * shared preferences so the static getters can read it without a service instance.
 */
public class Radio181771_PlaylistManager extends IntentService {
	public Radio181771_PlaylistManager() {
		super("Radio181771_PlaylistManager");
	}
	
	// Actions.
	private static final String actionPrefix = "com.AlteZo.Radio181771.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix+"action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix+"action.EXPAND";
	private static final String ACTION_CANCEL = actionPrefix+"action.CANCEL";
	private static final String ACTION_SAVE = actionPrefix+"action.SAVE";
	
	// Broadcasts.
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix+"broadcast.ERROR";
	
	// Extras.
	private static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
	
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand() and
     * onDestroy() read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;   
    private volatile boolean cancelled;

    // Playlist status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	// Last playlist loaded/expanded.
	private static Playlist currentPlaylist;
	
	private static final String DEFAULT_SHAREDPREFS_FILENAME = "com.AlteZo.Radio181771.PlaylistManager";
	private static final String SHAREDPREFS_KEY_STATUS = "STATUS";

	// Returns the current playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// We need to get a manager to broadcast our broadcasts with!
        broadcastManager = LocalBroadcastManager
        		.getInstance(this); 
	}
	
	// Called when service is being destroyed.
	@Override
	public void onDestroy()
	{
		// Stop the loader unless the playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending()  || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	// Returns true if playlist is expanding.
	static boolean isExpanding(ContextWrapper context)
	{
		// EXPANDING counts as both loading and saving in isLoading() and isSaving().
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if loading or expanding a playlist in the background.
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if saving or expanding a playlist in the background.
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	// onHandleIntent() is called with an intent for service to start executing. 
	// IntentService creates a worker thread in which onHandleIntent() is being
	// run.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Load a playlist file into the service's playlist object:
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                
				if (filename != null && !"".equals(filename)) {
					// Load the specified playlist.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If any of the three cancel flags is set, a playlist that did load is
					// discarded and currentPlaylist is left unchanged.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {	
						// Broadcast action only if load was successful:
						if (playlist != null) {
							if (playlist != null) {
								final Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, 
										playlist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
						}
						else {
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist() left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							responseIntent.putExtra(EXTRA_STATUS, status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Nothing to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			}
			// Expand the current playlist with info taken from local
			// string-array resources:
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is captured before currentPlaylist can be replaced, so error
					// broadcasts name the playlist that was being expanded.
					final String previousPlaylistId = playlist.id;
					// A missing extra gives 0, which is not a valid resource id, so
					// getStringArray() throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist() then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist != null ? playlist.id : null);
						return;
					}
					else if (playlist != null){
						final Resources res = getResources();
						if (res != null) {
							// Create a new playlist expander.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId); 
								final String[] titles = res.getStringArray(titlesResId); 
								final String[] descriptions = res.getStringArray(descriptionsResId); 
								final String[] trackTypesStrings = res.getStringArray(trackTypesResId);
		
								// Expand playlist:
								playlistExpander.ptr = playlist.ptr;
								playlistExpander.alt = playlist.alt;
								playlistExpander.source = playlist.source;
								playlistExpander.format = playlist.format;
								newPlaylist = 
										playlistExpander.setTracks(files, titles, descriptions, trackTypesStrings).build();									
							}
						}
					}
	
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before
							// currentPlaylist is switched to it.
							AudioService.onPlaylistExpanded(newPlaylist);
							// Only broadcast when playlist expansion is successful and complete:
							if (newPlaylist != null) {
								final Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
							// Saving starts only after the EXPANDED broadcast, so the status then
							// moves on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							// Expanding the playlist failed.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, previousPlaylistId);
						}
					}
					else {
						// Playlist expansion aborted.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
				}
				else {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds. A null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	// Returns the prefix of this service's actions and broadcasts.
	public static String getActionPrefix()
	{
		return actionPrefix;
	}
	
	// Creates an intent that loads the given playlist file whatever its age.
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio181771_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist().
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel and stop service:
			if (ACTION_CANCEL.equals(action)) {
				// cancelled is never reset on this instance, so any LOAD still queued behind this
				// CANCEL reports CANCELLED_LOADING.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is also handed to super, which queues it for onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit() writes synchronously, so getStatus() from another component sees the new value
		// as soon as this returns.
		saveStatus(SHAREDPREFS_KEY_STATUS, status);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This reads only the persisted value, never the instance field. It gives UNKNOWN if no
		// status was ever stored.
		final SharedPreferences sharedPrefs = (SharedPreferences) context
				.getSharedPreferences(DEFAULT_SHAREDPREFS_FILENAME, 
						Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHAREDPREFS_KEY_STATUS)) {
			// valueOf() throws IllegalArgumentException if the stored name matches no constant, so
			// renaming a PlaylistStatus constant breaks values already stored.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(SHAREDPREFS_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences sharedPrefs = getSharedPreferences(DEFAULT_SHAREDPREFS_FILENAME, 
						Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	// Loads the playlist file specified by filename, unless it is older than
	// maxAgeMillis (no limit if maxAgeMillis is not positive).
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				final long currentTime = System.currentTimeMillis();
                // Load the playlist file.
    			playlistLoader.load(this, filename);
                // A failed loader sets ERROR_LOADING. A cancelled loader sets no status here, so
                // the status stays LOADING. Both return null.
                if (playlistLoader.hasError()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                	final long ageMillis = currentTime - playlistLoader.timestamp;
                    // Use the playlist only if it is not older than maxAgeMillis.
                    if (maxAgeMillis <= 0L || ageMillis >= 0L && ageMillis <= maxAgeMillis) {
                    	newPlaylist = playlistLoader.getPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(newPlaylist);
                    	
                    }
                    else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                }					
			}
			catch (FileNotFoundException e) {
				// File does not exist. This is a different error than 
				// unable to load or read the file!
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Unable to load or read file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {				
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The return keeps a successful save from reaching the error status and
					// broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    // Broadcasts that the playlist was saved to the given file.
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);     
    }

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kinds of failure apart by this status name. Null arguments are left
		// out of the extras.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);     
	}
	
}
