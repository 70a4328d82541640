/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on a background worker and keeps the
 * current playlist in a static field. Progress is stored as a PlaylistStatus in private shared
 * preferences, so other components can query it through the static helpers. LOAD accepts a file
 * only if it is young enough, EXPAND builds a fuller playlist from four string-array resources,
 * and SAVE writes the held playlist to a file. Each outcome is sent as an in-process local
 * broadcast, and AudioService hears of loaded or expanded playlists first. CANCEL takes effect on
 * arrival by flagging the service and cancelling the active loader and expander.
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

public class Radio181762_PlaylistManager extends IntentService
{

	/**
	 * Shared by every caller in the process and read by EXPAND and SAVE. It is replaced on each
	 * successful load or expansion, so it holds the playlist handled last.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Mirrors the status last written by setStatus. These fields are volatile because
	 * onStartCommand and onDestroy read them on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set, never cleared in this class, so once set it also marks every later LOAD or
	 * EXPAND handled by this instance as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	public Radio181762_PlaylistManager()
	{
		super("Radio181762_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio181762_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Reads the persisted status rather than a service field, so it works while no service
	 * instance exists. It returns UNKNOWN when the preference was never written, and valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null)
			if (p.contains(STATUS))
				status = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setLoadedPlaylist(Playlist pl)
	{
		loadedPlaylist = pl;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix()
	{
		return "com.AlteZo.Radio181762.PlaylistManager.";
	}

	/**
	 * Every action and broadcast name below is built from this prefix.
	 */
	private final static String ACTION_PREFIX = getActionPrefix();

	private static final String PREFS_NAME = "com.AlteZo.Radio181762.PlaylistManager";

	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String EXTRA_PREFIX = "com.AlteZo.PlaylistManager.extra.";

	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String STATUS = "STATUS";

	private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	private final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending loader is marked cancelled unless a save is under way. Any running
		// or pending expander is cancelled as well.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so
	 * CANCEL takes effect while an earlier request is still being processed. The CANCEL intent
	 * still passes to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued intent at a time on the worker thread. Each branch sets an in-progress
	 * status, then a final one, and only then broadcasts, because the error and NOT_LOADED
	 * broadcasts copy the current status into the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxage);
					// A result counts only if the service flag, the loader and the expander all
					// report no cancellation. Otherwise any loaded playlist is dropped and
					// CANCELLED_LOADING is reported.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (pl != null)
						{
							// If everything is OK, inform the UI of the
							// fact...
							if (pl != null)
							{
								Intent loadIntent = new Intent();
								loadIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so a receiver calling getLoadedPlaylist already sees the new
								// one.
								Radio181762_PlaylistManager.loadedPlaylist = pl;
								loadIntent.putExtra(EXTRA_FILENAME, filename);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(loadIntent);
							}
						} else
						{
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist held from an earlier LOAD or EXPAND; with none held, it
				// ends with ERROR_EXPANDING and no ids.
				final Playlist pl = Radio181762_PlaylistManager.loadedPlaylist;
				String loadedPlaylistId = null;
				if (pl != null)
				{
					loadedPlaylistId = pl.id;

					// All four array resource ids must be sent. The default 0 is not a valid id,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist later rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Only the service flag is checked before expanding; a cancel that arrives
					// during build is caught afterwards through expander.isCancelled.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null)
					{

						final Resources res = getResources();
						if (res != null)
						{

							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(typesResId);
								// The expanded playlist takes these four settings from the source
								// playlist; only its tracks come from the resources.
								expander.ptr = pl.ptr;
								expander.alt = pl.alt;
								expander.format = pl.format;
								expander.weightString = pl.weightString;
								expandedPlaylist = expander.setTracks(files, titles, descs, types).build();
							}
						}
					}
					if (expander == null || !expander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							// AudioService gets the expanded playlist before the UI is told, and
							// the optional save runs only after the broadcast.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							// If everything is OK, inform the UI of the
							// fact...
							if (expandedPlaylist != null)
							{
								Intent expandIntent = new Intent();
								expandIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio181762_PlaylistManager.loadedPlaylist = expandedPlaylist;
								expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandIntent);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, saveFilename);
							}
						} else
						{
							// Reached when no playlist was built, for example when getResources
							// returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; setting it here also covers a null
				// playlist or filename, which go straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio181762_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Loads the file into a new PlaylistLoader kept in the loader field so CANCEL or onDestroy can
	 * stop it, and returns the playlist only when fresh. Otherwise it returns null and leaves
	 * STALE, NOT_FOUND or ERROR_LOADING; on cancellation the status stays LOADING for the caller
	 * to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError())
				{
					long age = now - loader.timestamp;
					// Example: with maxage 86,400,000 and a timestamp two days old, age is
					// 172,800,000, which exceeds maxage, so the status is STALE. A future
					// timestamp gives a negative age, also STALE unless maxage is 0 or less.
					if (maxage <= 0 || (age >= 0 && age <= maxage))
					{
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(pl);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				pl = null;
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Writes pl to filename through a PlaylistLoader built from it, kept in the loader field;
	 * onDestroy leaves that loader alone while the status is SAVING. A null playlist, a null or
	 * empty filename, or an IOException each end at ERROR_SAVING with an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
				return;
			boolean saved = false;
			try
			{
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// Returning here keeps the error reporting below for failures only.
			if (saved)
				return;
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field read by the broadcasts and the preference read by getStatus, so it
	 * must run before any broadcast meant to carry the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ACTION_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so it is whatever setStatus last stored.
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(msgIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String statusTagName, PlaylistStatus status)
	{
		SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString(statusTagName, status.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new value.
				e.commit();
			}
		}
	}
}
