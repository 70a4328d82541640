/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each outcome
 * goes out as a local broadcast and is also recorded as a PlaylistStatus in shared preferences.
 * The intent's action picks the branch in onHandleIntent. A cancel intent is caught earlier, in
 * onStartCommand on the main thread, where it flags the running loader or expander. Loads and
 * expansions that succeed replace the static currentPlaylist, which later expand and save requests
 * read. The static status helpers read the stored status back, so other components can query it
 * without a service instance.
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

public class Radio181777_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is set by successful loads and expansions
	 * or through setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The loader, expander, flag and status are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once a cancel intent sets this flag it is never reset, so every later load or expand handled
	 * by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value kept in preferences; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio181777_PlaylistManager() {
		super("Radio181777_PlaylistManager");
	}

	private final static String PREFS_NAME = "com.AlteZo.Radio181777.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS";
	private final static String ACTION_PREFIX = PREFS_NAME + ".";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_PREFIX = "com.AlteZo.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Without this extra, a load falls back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours.
	
	/**
	 * Builds an explicit ACTION_LOAD intent addressed to this service for the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio181777_PlaylistManager.ACTION_LOAD, null, context, Radio181777_PlaylistManager.class);
		intent.putExtra(Radio181777_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so the file is always loaded:
		intent.putExtra(Radio181777_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the load fails, is cancelled or finds the file
	 * older than maxAgeMilliSecs; the status records which case it was. Example: with the
	 * 86,400,000 ms default, a file stamped 25 hours ago has an age of 90,000,000, so it is marked
	 * STALE and null comes back.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		Playlist playlist = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		try {
			
			// Taken before load, so the time spent reading doesn't count toward the file's age.
			long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			// A loader error is recorded as ERROR_LOADING; a cancellation sets no status here, and
			// the caller records it.
			if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
				if (playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// A negative age, from a timestamp later than now, fails the range test and counts as
			// stale unless the check is disabled.
			long age = now - playlistLoader.timestamp;
			// Should we load this playlist just now?
			// If the playlist is too stale, don't bother loading it:
			if ((maxAgeMilliSecs <= 0L) || ((age >= 0L) && (age <= maxAgeMilliSecs))) {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before any LOADED broadcast, which
				// onHandleIntent sends afterwards.
				AudioService.onPlaylistLoaded(playlist);
			}
			else
				setStatus(PlaylistStatus.STALE);
			return playlist;
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);
		return playlist;
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when nothing was stored; the stored text must
	 * be the name of a PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes thePlaylist to filename, then sets SAVED and broadcasts it. A null playlist, a null
	 * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		if ((thePlaylist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(thePlaylist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes before returning, so a readStatus call made right after sees the
				// new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name, so setStatus must run first to tell
	 * receivers which failure happened; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it, and onCreate runs before any intent
		// is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched; otherwise a pending or running
		// loader is marked CANCELLED, and a pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Results go out via local broadcasts; the status is also kept
		// in the shared preferences.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loading and overrides whatever status loadPlaylist
				// recorded, even when a playlist came back, so no LOADED broadcast follows.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
					announceOnSuccessfulLoad(filename, playlist);
				else {
					// EXTRA_STATUS tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND,
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist; with none, the request fails as
				// ERROR_EXPANDING and the error broadcast has neither a filename nor an id.
				Playlist thePlaylist = currentPlaylist;
				if (thePlaylist != null) {
					// For reporting back to the user in case of error:
					String thePlaylistId = thePlaylist.id;
					String filename = null;
					Playlist result = null;
					// Each extra is a string-array resource id, and the four arrays are handed
					// together to setTracks.
					final int filesResId            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename                        = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, and savePlaylist then records ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Only the service-wide flag can stop expansion before it starts; the
					// expander's own cancellation is checked after build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					} else if (thePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
							if (playlistExpander != null) {
								final String[]	files = resources.getStringArray(filesResId);
								final String[]	titles = resources.getStringArray(titlesResId);
								final String[]	descriptions = resources.getStringArray(descriptionsResId);
								final String[]	trackTypes = resources.getStringArray(trackTypesResId);

								// Carry the playlist's attributes over to the expanded playlist.
								playlistExpander.ptr = thePlaylist.ptr;
								playlistExpander.alt = thePlaylist.alt;
								playlistExpander.format = thePlaylist.format;
								playlistExpander.weightString = thePlaylist.weightString;
								
								result = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over a built result.
					if (((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes the expanded form.
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs in the same worker pass, after the EXPANDED broadcast, and
						// moves the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, thePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; with no current
				// playlist it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Sets currentPlaylist to the loaded result and broadcasts LOADED with the filename and
	 * playlist id; a null result does nothing.
	 */
	private void announceOnSuccessfulLoad(String filename, Playlist result) {
    	if (result != null) {
    		// Notify listeners that a new playlist has loaded.
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	currentPlaylist = result;
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        	broadcastManager.sendBroadcast(broadcastIntent);
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel
		// reaches work already running on the worker; the CANCEL intent is still queued afterwards
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
}
