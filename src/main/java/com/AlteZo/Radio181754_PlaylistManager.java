/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can query
 * progress from any context without a service instance. A loaded or expanded playlist becomes the
 * static current playlist, which later expand and save requests read as their source. Cancel
 * requests are caught in onStartCommand on the main thread, where they flag the running loader or
 * expander rather than waiting behind it in the queue.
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

public class Radio181754_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by static callers; set after a fresh load or an expansion and
	 * read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/* constants */
	private static final String mPrefKey = "com.AlteZo.Radio181754.PlaylistManager";				
	private static final String mPrefKeyStatus = "STATUS";
	private static final String mIntentPrefix = "com.AlteZo.Radio181754.PlaylistManager.";
	private static final String mExtraPrefix = "com.AlteZo.PlaylistManager.";
	private static final String mActionLoad = mIntentPrefix + "action.LOAD";
	private static final String mActionExpand = mIntentPrefix + "action.EXPAND";	
	private static final String mActionCancel = mIntentPrefix + "action.CANCEL";
	private static final String mActionSave = mIntentPrefix + "action.SAVE";
	private static final String mBroadcastNotLoaded = mIntentPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String mBroadcastLoaded = mIntentPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String mBroadcastExpanded = mIntentPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String mBroadcastError = mIntentPrefix + "broadcast.ERROR";
	private static final String mExtraFilesResId = mExtraPrefix + "extra.FILES_RES_ID";
	private static final String mExtraTitlesResId = mExtraPrefix + "extra.TITLES_RES_ID";
	private static final String mExtraDescResId = mExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String mExtraTrackTypesResId = mExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String mExtraFilename = mExtraPrefix + "extra.FILENAME";
	private static final String mExtraPlaylistId = mExtraPrefix + "extra.PLAYLIST_ID";
	private static final String mExtraSaveAfterExpanding = mExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String mExtraPlaylistMaxAgeMillisecs = mExtraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String mExtraPlaylistStatus = mExtraPrefix + "extra.STATUS";
	private static final String mBroadcastPlaylistSaved = mIntentPrefix + "broadcast.PLAYLIST_SAVED";

	/* Begin constructors, field accessor and static methods */
	public Radio181754_PlaylistManager() {
		super("Radio181754_PlaylistManager");
		
	} // End PlaylistManager constructor
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist requested by
	 * this intent is accepted however old; only an intent lacking the extra gets the one-day
	 * default from onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String playlistFile) {
		final Intent loadIntent = new Intent(mActionLoad, null, context, Radio181754_PlaylistManager.class);
		loadIntent.putExtra(mExtraFilename, playlistFile);
    	long defaultMaxAge = 0L;
    	loadIntent.putExtra(mExtraPlaylistMaxAgeMillisecs, defaultMaxAge);
    	
    	return loadIntent;
	} // End buildLoadIntent method
	
	/**
	 * Returns the playlist only when it loaded without error or cancel and passed the age check.
	 * Every other path returns null with a status that tells why, except a plain cancel, which
	 * leaves the status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;	
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return playlist;
		}
		
		try {
			// Captured before loading, so the age compares the file's timestamp with the moment
			// the request started.
			long now = System.currentTimeMillis();
			loader.load(this, playlistFile);
			// Returns null, setting ERROR_LOADING first when the loader reports an error. The caller
			// then checks for cancellation and otherwise broadcasts not-loaded with the current status.
			if (true == loader.isCancelled() || true == loader.hasError()) {
				if (true == loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
	    	long ageInMS = now - loader.timestamp;
			// A max age of 0 or less skips this test. Example: a max of 86,400,000 (one day) and a
			// timestamp two days back gives an age of 172,800,000, so the result is STALE; a
			// timestamp in the future gives a negative age and is STALE too.
			if ((maxAgeMillis > 0) && (ageInMS < 0 || ageInMS > maxAgeMillis)) {
				// return stale status
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
	    	playlist = loader.getPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);  
		    
		    // AudioService is told before the caller sends its loaded broadcast.
		    AudioService.onPlaylistLoaded(playlist);
		    
		    return playlist;
		} catch (FileNotFoundException ex2) {
		    errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ex3) {
			ex3.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
	     }
		 
		 // only reached when reading the playlist failed
		 setStatus(errorStatus);
	    
	   return playlist;
	} // End loadPlaylist method
	
	/**
	 * Reads the last status written by writeStatus and returns UNKNOWN when none is stored. The
	 * stored string must match a constant name, since Enum.valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(mPrefKey, MODE_PRIVATE);
		if (null != settings && settings.contains(mPrefKeyStatus)) {
    		String statusString = settings.getString(mPrefKeyStatus, 
	               PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    		
		}
		return status;
	} // End readStatus method
	
	public static String getPrefix() {
		return mIntentPrefix;
	} // End getPrefix method
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // End setCurrentPlaylist method
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
	 * loader wrapping the playlist writes it, ending in SAVED plus a saved broadcast, or in
	 * ERROR_SAVING plus an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist destinationPlaylist, String filename) {
		if (null == destinationPlaylist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(destinationPlaylist);
		if (null == loader) {
			
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			
		} catch (IOException ex3) {
			ex3.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	     }
		
	} // End savePlaylist method
	
	/**
	 * The field feeds the status extra of the error and not-loaded broadcasts; the persisted copy
	 * feeds readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(mPrefKeyStatus, status);
		
	}  // End setStatus method
	
	private void broadcastSaved(String savedFileName) {
		Intent intent = new Intent();
		intent.setAction(mBroadcastPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(mExtraFilename, savedFileName);
				
		broadcastManager.sendBroadcast(intent);
		
	} // End broadcastSaved method
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = null;
		if (null != (settings = getSharedPreferences(mPrefKey, MODE_PRIVATE))) {
        	// commit writes synchronously, so a readStatus call made right after sees the new
        	// value.
        	SharedPreferences.Editor editor = settings.edit();
        	if (null != editor) {
        		editor.putString(key, status.name());

                // Commit the edits!
                editor.commit();
        	} 
	    }
	}  // End writeStatus method
	
	/**
	 * The first argument goes into the filename extra, not the status extra, which always carries
	 * the status field, so callers call setStatus before this.
	 */
	private void broadcastError(String status, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(mBroadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(mExtraPlaylistStatus, this.status.name());
		if (null != status) {
			intent.putExtra(mExtraFilename, status);
		}
		if (null != playlistId) {
			intent.putExtra(mExtraPlaylistId, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
		
	} // End broadcastError method
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // End getCurrentPlaylist method
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	} // End isExpanding method

	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) {
			return true;
		}
		
		return false;
	} // End isLoadingOrExpanding method	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) {
			return true;
		}
		
		return false;
	} // End isSavingOrExpanding method	
	
	/* End start constructors, field accessor and static methods */
	
	/* Begin IntentService lifecycle override methods */

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	} // End onCreate method

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; other loader work is flagged cancelled, as is a
		// pending or running expander.
		if (PlaylistStatus.SAVING != status) {
			if (null != loader && (true == loader.isRunning() || true == loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} 
		
		if (null != expander) {
			if (true == expander.isPending() || true == expander.isRunning()) {
				expander.cancel();
			} 
		} 
		
		super.onDestroy();
	} // End onDestroy method
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			
			return;
		}
		final String action = intent.getAction();

		if (mActionLoad.equals(action)) { // LOAD-ACTION
			// LOADING is set first so isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);	
			final String playlistFile = intent.getStringExtra(mExtraFilename);
			// Without the extra, the age limit is 1000*60*60*24 = 86,400,000 ms, one day.
			final long maxAgeMillis = intent.getLongExtra(mExtraPlaylistMaxAgeMillisecs, 1000 * 60 * 60 * 24);
			if (null == playlistFile || "".equals(playlistFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				
				return;
			}	
			
			Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
			// Cancellation wins over any result: even a loaded playlist is dropped and reported as
			// CANCELLED_LOADING.
			if (true == cancelled || (null != loader && true == loader.isCancelled()) || (null != expander && true == expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			
			if (null != playlist) {
				String playlistId = (null != playlist) ? playlist.id : null;
				if (null != playlist) {
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(mBroadcastLoaded);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // Stored before the broadcast so receivers calling getCurrentPlaylist see the
				    // new playlist.
				    currentPlaylist = playlist;
					broadcastIntent.putExtra(mExtraFilename, playlistFile);
					broadcastIntent.putExtra(mExtraPlaylistId, playlistId);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else { // notify receiver
				
				Intent notFoundIntent = new Intent();
		    	notFoundIntent.setAction(mBroadcastNotLoaded);
		    	notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
		    	// ERROR_LOADING, so receivers can tell why nothing loaded.
		    	notFoundIntent.putExtra(mExtraPlaylistStatus, status.name());
		    	notFoundIntent.putExtra(mExtraFilename,  playlistFile);
		    	
		    	broadcastManager.sendBroadcast(notFoundIntent);
			}
		 
		    
		} else if (mActionExpand.equals(action)) { // EXPAND-ACTION 
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist, not from anything in the intent; with no
			// playlist loaded it ends in ERROR_EXPANDING.
			final Playlist unexpandedPlaylist = currentPlaylist;
			String unexpandedPlaylistId = null;
			Playlist expandedPlaylist = null;
			
			if (null != unexpandedPlaylist) {
				unexpandedPlaylistId = unexpandedPlaylist.id;
				
				// a save can be requested directly after playlist expansion completes
				final int filesResId = intent.getIntExtra(mExtraFilesResId, 0);
				final int titlesResId = intent.getIntExtra(mExtraTitlesResId, 0);
				final int descResId = intent.getIntExtra(mExtraDescResId, 0);
				final int trackTypesResId = intent.getIntExtra(mExtraTrackTypesResId, 0);
				final String filename = intent.getStringExtra(mExtraFilename);
				// An empty filename disables the save even if it was requested; a missing (null)
				// filename does not, and savePlaylist then fails with ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(filename) ? 
						false : 
							intent.getBooleanExtra(mExtraSaveAfterExpanding, false))); 
				if (true == cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					final Resources resources = (null != unexpandedPlaylist)  ? getResources() : null;
					if (null != resources) {
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);			
						if (null != expander) {
							final String[] playlistFiles = resources.getStringArray(filesResId);
							final String[] playlistTitles = resources.getStringArray(titlesResId);
							final String[] playlistDescriptions = resources.getStringArray(descResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Get values from unexpandedPlaylist
							expander.ptr = unexpandedPlaylist.ptr;
							expander.alt = unexpandedPlaylist.alt;
							expander.format = unexpandedPlaylist.format;
							expander.weightString = unexpandedPlaylist.weightString;
							expandedPlaylist = 
									expander.setTracks(playlistFiles, playlistTitles, playlistDescriptions, trackTypes).build();
						}
						
					}
				}
				// The expander may be cancelled from onStartCommand while build runs; that result
				// is then discarded.
				if (null != expander) {
					if (true == expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						
						return;
					}
					
				}
				
				// EXPANDED is recorded and AudioService is told before the broadcast and the
				// optional save; a save then moves the status on to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
				    if (null != expandedPlaylist) {
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(mBroadcastExpanded);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(mExtraPlaylistId, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
				    }
					
					if (true == saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
						
						return;
					} 
				 }
				
			} else { // null == unexpandedPlaylist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				
				return;
			}
			
			// Reached when the expander produced no playlist and was not cancelled.
			if (null == expandedPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				
				return;
			}
			
			
		} else if (mActionCancel.equals(action)) {  // CANCEL-ACTION
			
			// HANDLED onStartCommand
			
		} else if (mActionSave.equals(action)) {  // SAVE-ACTION
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at this moment; a null one fails in savePlaylist.
			final Playlist destinationPlaylist = currentPlaylist;
			final String destinationFile = intent.getStringExtra(mExtraFilename);
			savePlaylist(destinationPlaylist, destinationFile);
		}
		
	} // End onHandleIntent method

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work.
		if (null != intent) {
			final String action = intent.getAction();
			if (mActionCancel.equals(action)) { // CANCEL-ACTION
				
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
		
		// The cancel intent is still passed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	} // End onStartCommand method
	
	/* End IntentService lifecycle override methods */

} // End PlaylistManager class
