/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file into the static lastPlaylist, EXPAND rebuilds that playlist from four string-array
 * resources and can chain a save, and SAVE writes lastPlaylist to a file. Each job records its
 * PlaylistStatus in a field and in private shared preferences, so the static helpers can report
 * progress to callers that hold only a ContextWrapper. Results go out as local broadcasts carrying
 * a filename, playlist id or status name. CANCEL acts in onStartCommand on the main thread by
 * setting volatile flags that the worker checks after each long call returns. EXPAND and SAVE read
 * what an earlier LOAD or EXPAND stored, so callers send LOAD first.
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

public class Radio181769_PlaylistManager extends IntentService
{
	/**
	 * Prefix shared by the action names and the broadcast names, and returned as is by
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.AlteZo.Radio181769.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, so senders and receivers must use these constants rather
	 * than the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.AlteZo.PlaylistManager.";
	
	public static final String ACTION_CANCEL = Radio181769_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = Radio181769_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = Radio181769_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = Radio181769_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Preference file holding the single "STATUS" key that setStatus writes and readStatus reads.
	 */
	private static final String PREFS_NAME = "com.AlteZo.Radio181769.PlaylistManager";
	
	public static final String BROADCAST_PLAYLIST_LOADED = Radio181769_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Radio181769_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio181769_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = Radio181769_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = Radio181769_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = Radio181769_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each LOAD and each save, and read from the main thread by onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; the broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which IntentService destroys once its
	 * queue is empty; it carries the result of LOAD into EXPAND and of EXPAND into SAVE.
	 */
	private static Playlist lastPlaylist;
	
	public Radio181769_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Radio181769_PlaylistManager");
	}
	
	/**
	 * Explicit intent aimed at this class; passing it to startService queues a LOAD for the given
	 * file with the age check turned off.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(Radio181769_PlaylistManager.ACTION_LOAD, null, context, Radio181769_PlaylistManager.class);
		intent.putExtra(Radio181769_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio181769_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no max age - always load
		
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return Radio181769_PlaylistManager.ACTION_PREFIX;
	}
	
	/**
	 * Reads the status the service last committed, without needing the running service; it stays
	 * UNKNOWN when preferences are unavailable or no job has stored a status yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(Radio181769_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		
		return status;
	}
	
	/**
	 * Each of these predicates reads the stored status afresh, so after a LOAD ends with FRESH,
	 * for example, isLoadingOrExpanding returns false.
	 */
	static boolean isExpanding(final ContextWrapper cw)
	{
		return (Radio181769_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = Radio181769_PlaylistManager.readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus status = Radio181769_PlaylistManager.readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this local manager, so it must be set before onHandleIntent
		// runs and only receivers in this app process hear the results.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is marked cancelled only when no save is in progress, so a loader created by
		// savePlaylist is left untouched while SAVING.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
		{
			if ((this.loader.isRunning() == true) || (this.loader.isPending() == true))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((this.expander != null) && ((this.expander.isRunning() == true) || (this.expander.isPending() == true)))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	static Playlist getLastPlaylist()
	{
		return Radio181769_PlaylistManager.lastPlaylist;
	}
	
	static void setLastPlaylist(final Playlist playlist)
	{
		Radio181769_PlaylistManager.lastPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// IntentService can deliver a null intent, which is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (Radio181769_PlaylistManager.ACTION_LOAD.equals(action) == true)
			{
				// Stored before the read starts, so isLoadingOrExpanding reports true while the
				// file is being read.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Radio181769_PlaylistManager.EXTRA_FILENAME);
				// The default applies only when the extra is absent: 1*24*60*60*1000 = 86,400,000
				// ms; createLoadIntent always sends 0 instead.
				final long maxAge = intent.getLongExtra(Radio181769_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1*24*60*60*1000); // default to one day
				Playlist playlist = null;
				
				// A null or empty filename gives ERROR_LOADING and an error broadcast; a null
				// filename leaves the filename extra out.
				if ((filename != null) && ("".equals(filename) == false))
				{
					playlist = this.loadPlaylist(filename, maxAge);						
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					
					return;
				}
				
				// Cancellation is checked after the blocking load returns and takes priority over
				// whatever the load produced.
				if ((this.cancelled == true) || ((this.loader != null) && (this.loader.isCancelled() == true)) || ((this.expander != null) && (this.expander.isCancelled() == true)))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							// lastPlaylist is stored before the broadcast goes out, so a receiver
							// that starts EXPAND at once finds it.
							final Intent widgetIntent = new Intent();
							widgetIntent.setAction(Radio181769_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							widgetIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio181769_PlaylistManager.lastPlaylist = playlist; // remember the playlist to be expanded later
							widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_FILENAME, filename);
							widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(widgetIntent);
						}
					}
					else
					{
						// status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent widgetIntent = new Intent();
						widgetIntent.setAction(Radio181769_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						widgetIntent.addCategory(Intent.CATEGORY_DEFAULT);
						widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_STATUS, this.status.name());
						widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(widgetIntent);
					}
				}
			}
			else if (Radio181769_PlaylistManager.ACTION_EXPAND.equals(action) == true)
			{
				// EXPAND works only on the playlist left in lastPlaylist by an earlier LOAD,
				// EXPAND or setLastPlaylist; without one it ends with ERROR_EXPANDING.
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = Radio181769_PlaylistManager.lastPlaylist;
				if (playlist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Missing resource ids default to 0; the four arrays are handed together to
				// setTracks.
				final int filesResId = intent.getIntExtra(Radio181769_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Radio181769_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Radio181769_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Radio181769_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Radio181769_PlaylistManager.EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename still passes this test and is later rejected by savePlaylist
				// with ERROR_SAVING.
				if (("".equals(filename) == false) && (intent.getBooleanExtra(Radio181769_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) == true))
				{
					saveAfterExpanding = true;
				}
				
				// A CANCEL that arrived while this intent was still queued skips the resource
				// reads; the error broadcast carries the playlist id.
				if (this.cancelled == true)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources res = this.getResources();
					if (res != null)
					{
						// A new expander for each EXPAND lets a CANCEL in onStartCommand reach the
						// current job. Metadata is copied before setTracks.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null)
						{
							final String[] newFilenames = res.getStringArray(filesResId);
							final String[] newTitles = res.getStringArray(titlesResId);
							final String[] newDescriptions = res.getStringArray(descriptionsResId);
							final String[] newTrackTypes = res.getStringArray(trackTypesResId);
							this.expander.ptr = playlist.ptr;
							this.expander.source = playlist.source;
							this.expander.alt = playlist.alt;
							this.expander.format = playlist.format;
							// setTracks followed by build yields the expanded playlist; a null
							// result leads to ERROR_EXPANDING below.
							expandedPlaylist = this.expander.setTracks(newFilenames, newTitles, newDescriptions, newTrackTypes).build();
						}
					}
				}
				
				// A CANCEL that arrives during the build discards its result; playlistId was
				// captured beforehand for this broadcast.
				if ((this.expander != null) && (this.expander.isCancelled() == true))
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					// EXPANDED is stored and AudioService is told before the broadcast and before
					// lastPlaylist is replaced.
					this.setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						final Intent widgetIntent = new Intent();
						widgetIntent.setAction(Radio181769_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						widgetIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio181769_PlaylistManager.lastPlaylist = expandedPlaylist; // remember the playlist to be saved later
						widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(widgetIntent);
					}
				
					// The chained save runs in the same worker call, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and both broadcasts
					// are sent.
					if (saveAfterExpanding == true)
					{
						this.savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (Radio181769_PlaylistManager.ACTION_SAVE.equals(action) == true)
			{
				// SAVING is set here and again inside savePlaylist; the playlist saved is whatever
				// LOAD or EXPAND last left in lastPlaylist.
				this.setStatus(PlaylistStatus.SAVING);

				this.savePlaylist(Radio181769_PlaylistManager.lastPlaylist, 
					intent.getStringExtra(Radio181769_PlaylistManager.EXTRA_FILENAME) );
			}
			else if (Radio181769_PlaylistManager.ACTION_CANCEL.equals(action) == true)
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent; the CANCEL itself is still passed to super and
	 * then ignored by onHandleIntent, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && (Radio181769_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()) == true))
		{
			this.cancelled = true;
			
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the read succeeds, is not cancelled or failed, and is within
	 * maxAge. Otherwise it returns null with the status set, or, when cancelled, with LOADING left
	 * in place.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can reach it while load blocks the
		// worker thread.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// now is taken before the read, so time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				if ((this.loader.isCancelled() == false) && (this.loader.hasError() == false))
				{
					// Example: now 1,000,000 and timestamp 900,000 give age 100,000 ms, within the
					// one-day default of 86,400,000, so FRESH; a timestamp after now gives a
					// negative age and STALE unless maxAge is 0 or less.
					final long age = (now - this.loader.timestamp);
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) // don't load older playlists
					{
						playlist = this.loader.getPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent sends its
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasError() == true)
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Sets the field and then the preference on every change; commit writes before returning, so
	 * readStatus sees the new value once setStatus returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatusPref("STATUS", status);
	}
	
	private void saveStatusPref(final String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = this.getSharedPreferences(Radio181769_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
	 * the playlist in a new loader, which replaces the field that onDestroy leaves alone while
	 * SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename) == true))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			
			this.setStatus(PlaylistStatus.SAVED);
			
			this.broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * The saved broadcast carries only the filename, not a playlist id.
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent widgetIntent = new Intent();
		widgetIntent.setAction(Radio181769_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		widgetIntent.addCategory(Intent.CATEGORY_DEFAULT);
		widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast( widgetIntent );
	}
	
	/**
	 * The status name comes from the field, so each caller first calls setStatus, as every caller
	 * here does; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent widgetIntent = new Intent();
		widgetIntent.setAction(Radio181769_PlaylistManager.BROADCAST_ERROR);
		widgetIntent.addCategory(Intent.CATEGORY_DEFAULT);
		widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			widgetIntent.putExtra(Radio181769_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast( widgetIntent );
	}
}
