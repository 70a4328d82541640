/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus both in the status field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is... helpers without a reference to the service. Results go out as local broadcasts carrying
 * the file name, playlist id or status name. The last loaded or expanded playlist is kept in a
 * static field that expand and save read back. A cancel intent is acted on in onStartCommand,
 * before it is queued, by flagging the current loader and expander.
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

public class Radio181761_PlaylistManager extends IntentService {

	public Radio181761_PlaylistManager() {
		super("Radio181761_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
	 * file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio181761_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, or finds the file too old. On cancel the
	 * status is left as LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Time is taken before loading, so age is measured from the start of the request:
				// a file stamped 1000 ms before now with maxAge 500 gives playlistAge 1000 and
				// ends as STALE.
				long now = System.currentTimeMillis();
				fileHandler.load(this, playlistFileName);
				if (!(fileHandler.isCancelled() || fileHandler.hasError())) {
					long playlistAge = now - fileHandler.timestamp;
					// A maxAge of 0 or below turns the check off; a negative age, meaning a
					// timestamp later than now, fails it and counts as STALE.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist in the static
						// field and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileHandler.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status last committed by any instance of this service, or UNKNOWN when the key was
	 * never written. The stored string must be a PlaylistStatus constant name, as saveStatus
	 * writes it.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains(PREFS_STATUS_KEY)) {
			String statusName = playlistPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName); 
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return APP_PREFIX;
	}

	/**
	 * Lets other code set the static playlist that ACTION_EXPAND and ACTION_SAVE work on; the
	 * loaded and expanded broadcasts also overwrite it.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio181761_PlaylistManager.playlist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// Null or empty input falls through to ERROR_SAVING and an error broadcast, as does a
		// failed save; only a successful save returns early after SAVED and the saved broadcast.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);			
			// The loader also does the writing and is kept in fileHandler, where onStartCommand
			// can mark it cancelled and onDestroy leaves it alone while the status is SAVING.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) return;
			try {
				fileHandler.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
				return;
			}
			catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
	
	/**
	 * The field is set before the value is committed, so broadcastError and
	 * broadcastPlaylistNotLoaded, which read the field, send the newest status.
	 */
	private void setStatus(PlaylistStatus reportedStatus) {
		status = reportedStatus;
		saveStatus(PREFS_STATUS_KEY, status);
	}
		
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (playlistPrefs == null) return;
		SharedPreferences.Editor playlistPrefsEdit = playlistPrefs.edit();
		if (playlistPrefsEdit == null) return;
		playlistPrefsEdit.putString(key, status.name());
		// commit writes synchronously, so the status is stored before any broadcast that follows
		// it on the worker thread.
		playlistPrefsEdit.commit();
	}

	/**
	 * Sends the current status name so receivers can tell which operation failed and how; the file
	 * name and id are added only when non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left untouched so the write in progress is not marked
		// cancelled; otherwise a running or pending loader is set to CANCELLED.
		if (status != PlaylistStatus.SAVING) { 
			if (fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * These checks read the persisted status, so a value written just before the service stopped
	 * mid-operation stays in place until the next setStatus.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the file name is checked, so a missing or empty name moves
			// LOADING straight to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			if (playlistFileName != null && !"".equals(playlistFileName) ) {
				Playlist playlist = loadPlaylist(playlistFileName, maxAge);
				// The flag, the loader and the expander are all checked because a cancel can
				// arrive through onStartCommand while loadPlaylist runs; this replaces the LOADING
				// status that loadPlaylist leaves on cancel.
				if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				if (playlist != null) {
					// Stores the loaded playlist and broadcasts the result
					broadcastPlaylistLoaded(playlist, playlistFileName);
				} else {
					// A null result here covers STALE, NOT_FOUND and ERROR_LOADING, and the
					// broadcast carries whichever of them loadPlaylist set.
					broadcastPlaylistNotLoaded(playlistFileName);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(playlistFileName, null);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static playlist left by an earlier load, expand or
			// setPlaylist.
			Playlist playlist = getPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, and savePlaylist then reports ERROR_SAVING for
			// it.
			boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(playlistFileName);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				android.content.res.Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] fileNames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						// Carry the original playlist's properties over to the expanded one
						expander.ptr = playlist.ptr;
						expander.alt = playlist.alt;
						expander.format = playlist.format;
						expander.weightString = playlist.weightString;
						expandedPlaylist = expander.setTracks(fileNames, titles, descriptions, types).build();
					}
				}
			}
			// Checked after build so that a cancel arriving during track setup reports
			// CANCELLED_EXPANDING instead of EXPANDED.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist before the broadcast stores it in the
				// static field.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Stores the expanded playlist and broadcasts the result
				if (expandedPlaylist != null) {
					broadcastPlaylistExpanded(expandedPlaylist);
				}
				// The optional save runs last and moves the status on from EXPANDED to SAVING,
				// then SAVED or ERROR_SAVING.
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, playlistFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist, which writes the static playlist.
			setStatus(PlaylistStatus.SAVING);
			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getPlaylist(), playlistFileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String playlistFileName) {
		if (playlist != null) {
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The static playlist is replaced just before the broadcast, so receivers calling
    		// getPlaylist see the new one.
    		Radio181761_PlaylistManager.playlist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String playlistFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist set, so receivers can tell STALE from NOT_FOUND or
		// ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		Radio181761_PlaylistManager.playlist = playlist;
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix exposes; the extras use a
	 * separate prefix.
	 */
	private static final String APP_PREFIX = "com.AlteZo.Radio181761.PlaylistManager.";
	public static final String ACTION_LOAD = APP_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = APP_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = APP_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = APP_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = APP_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = APP_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = APP_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = APP_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = APP_PREFIX + "broadcast.ERROR";
	public static final String PREFS_PLAYLIST_MANAGER = "com.AlteZo.Radio181761.PlaylistManager";
	public static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance and stays reachable through getPlaylist between
	 * requests.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent on the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day, used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24*60*60*1000;
}
