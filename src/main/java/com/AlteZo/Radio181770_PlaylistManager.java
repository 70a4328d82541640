/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step goes through updateStatus, which
 * keeps the status in a field for broadcast extras and also in private SharedPreferences. Those
 * preferences let the static readStatus and is* queries work from other components without a
 * service instance. The playlist last loaded or expanded sits in a static field that expand and
 * save both work on, so a load must succeed before either. Cancel requests are caught in
 * onStartCommand on the main thread and flag the loader or expander that is working.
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

public class Radio181770_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "com.AlteZo.Radio181770.PlaylistManager.";
	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX				+ "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX				+ "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX				+ "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX				+ "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX					+ "ERROR";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * It is static so the playlist outlives the service instance, and a later expand or save
	 * intent can read it from here.
	 */
	static private Playlist currentPlaylist;

	public Radio181770_PlaylistManager()
	{
		super("Radio181770_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
	 * it is. Intents without this extra get a 24-hour limit (86,400,000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context,
				Radio181770_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on every failure and leaves the reason in status as ERROR_LOADING, STALE or
	 * NOT_FOUND. A cancel returns null with status still LOADING. Only a successful load sets
	 * FRESH and hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{			
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A loader error sets ERROR_LOADING; a cancel returns without touching status, and
				// onHandleIntent then checks for cancellation itself.
				if (playlistLoader.isCancelled() || playlistLoader.hasError())
				{
					if (!playlistLoader.isCancelled())
						updateStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: with the 86,400,000 ms limit and a file stamped 90,000,000 ms before
				// now, fileAge is over the limit and the playlist is STALE. A stamp in the future
				// gives a negative age and is also stale.
				long fileAge = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0
						&& (fileAge < 0 || fileAge > maxAgeMillis))
				{
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistLoader.getPlaylist(this);

				updateStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{			
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that putStatus stored, so it reflects the last step of whichever instance
	 * ran last, or UNKNOWN if nothing was stored. The stored strings come from name(), so valueOf
	 * maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.AlteZo.Radio181770.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}



	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException from save ends on the same path after printing its
	 * stack trace. Only a completed save sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					updateStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the preferences because broadcastError and the NOT_LOADED broadcast
	 * read the field. commit writes synchronously, so a readStatus call after this returns sees
	 * the new value.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent done = new Intent();
		done.setAction(BROADCAST_PLAYLIST_SAVED);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(done);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.AlteZo.Radio181770.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The current status is sent as EXTRA_STATUS, so callers set the failure status with
	 * updateStatus first. The filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent done = new Intent();
		done.setAction(BROADCAST_ERROR);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			done.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			done.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(done);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running loader is marked cancelled unless a save is in progress, so a save
	 * under way is not flagged. A pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Called on the worker thread with one queued intent at a time. Each branch first writes an
	 * in-progress status so the static queries report it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !("".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// This check runs after the load returns. A cancel that arrived during loading is
				// therefore reported as CANCELLED_LOADING with an error broadcast, instead of a
				// loaded or not-loaded broadcast.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						done.putExtra(EXTRA_FILENAME, filename);
						done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(done);
					}
				}
				else
				{
					Intent done = new Intent();
					done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					done.addCategory(Intent.CATEGORY_DEFAULT);
					done.putExtra(EXTRA_STATUS, status.name());
					done.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(done);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist stored by the last load or expand; without
				// one it fails with ERROR_EXPANDING.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedPlaylistId = (unexpandedPlaylist == null ? null
						: unexpandedPlaylist.id);
				Playlist expandedPlaylist = null;
				// A missing extra gives id 0, which Resources.getStringArray does not accept, so
				// callers must supply all four array ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag set and a filename other than the empty
				// string.
				boolean isToBeSaved = (!("".equals(filename)) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(
								unexpandedPlaylist.id,
								unexpandedPlaylist.name);
						if (playlistExpander != null)
						{
							String[] files = resources
									.getStringArray(filesResId);
							String[] trackTitles = resources
									.getStringArray(titlesResId);
							String[] trackDescriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// The expander is built from only the id and name, so ptr, alt, format
							// and weightString are copied over from the unexpanded playlist.
							playlistExpander.ptr = unexpandedPlaylist.ptr;
							playlistExpander.alt = unexpandedPlaylist.alt;
							playlistExpander.format = unexpandedPlaylist.format;
							playlistExpander.weightString = unexpandedPlaylist.weightString;

							expandedPlaylist = playlistExpander
									.setTracks(files, trackTitles,
											trackDescriptions, trackTypes)
											.build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					// The order is: status EXPANDED, AudioService notified, current playlist
					// replaced, broadcast sent, then the optional save moves status on to SAVING
					// and then SAVED or ERROR_SAVING.
					updateStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_EXPANDED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						done.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(done);
					}

					if (isToBeSaved)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * loader or expander while the worker thread is still busy. After flagging them and calling
	 * stopSelf, it still passes the intent to super, which queues it; onHandleIntent ignores the
	 * cancel action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
