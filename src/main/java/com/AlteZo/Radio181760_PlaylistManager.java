/*
 * Background service that loads, expands and saves the playlist held in the static
 * currentPlaylist, handling one LOAD, EXPAND or SAVE intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from any context. Results go
 * out as local broadcasts named with getActionPrefix(), and a successful load or expansion is also
 * handed to AudioService. CANCEL is handled in onStartCommand on the main thread, which flags the
 * running loader or expander so the worker sees it.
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

public class Radio181760_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Last status set; broadcastError and the not-loaded broadcast put it in their intent, so
	 * setStatus must run before they are sent. It is volatile because onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance: LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and callers reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio181760_PlaylistManager()
	{
		super("Radio181760_PlaylistManager");
	}

	
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	static public String getActionPrefix()
	{		
		return "com.AlteZo.Radio181760"  + ".PlaylistManager.";
	}
	
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running service;
	 * with no stored value it returns UNKNOWN. setStatus stores name(), so valueOf maps the text
	 * back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			context.getSharedPreferences(
					"com.AlteZo.Radio181760.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS") )
		{
			statusVal = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return statusVal;
	}

	
	/** Creates an intent to send to start loading a playlist in the 
	 * background
	 * @param filename - the name of the file to load
	 * @return the intent to start loading the playlist in the background
	 */
	static Intent createLoadIntent(Context context, String filename)
	{ 
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", null, context, Radio181760_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept the saved file however old it is.
		intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/** Initiates loading of a playlist
	 * @param filename - the name of the file to load
	 * @param maxAgeMilliseconds - the maximum age of the saved file
	 * @return - the playlist loaded, or null if the load failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlistLoaded = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before the load, so the load's own duration does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				// If the loader was cancelled, no status is set here, and the caller's LOADING
				// stays in place.
				if (!playlistStore.isCancelled()
						&& !playlistStore.hasError())
				{
					// Example: maxAge 86400000 and a file saved two hours ago give age 7200000, so
					// it is FRESH; with a positive maxAge, a timestamp later than now gives a
					// negative age and so STALE.
					long age = now - playlistStore.timestamp;
					
					if (maxAgeMilliseconds <= 0 
							|| (age >= 0 && age <= maxAgeMilliseconds))
					{
						playlistLoaded = playlistStore.getPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlistLoaded);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistStore.isCancelled())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		
		return playlistLoaded;		
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as loading here and as saving in isSaving, so both report busy during
		// an expansion.
		return (status == PlaylistStatus.LOADING
		    || status == PlaylistStatus.EXPANDING);		
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING
		    || status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		putStatus("STATUS", status);
	}
	
	
	private void putStatus(String key, PlaylistStatus statusVal)
	{
		SharedPreferences prefs =
			this.getSharedPreferences(
					"com.AlteZo.Radio181760.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			
			if (prefsEdit != null)
			{
				prefsEdit.putString(key, statusVal.name());
				// commit blocks until the preferences file is written; every setStatus call is
				// reached from onHandleIntent, so the wait happens on the worker thread.
				prefsEdit.commit();
			}
		}
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast rather than thrown.
		if (playlist != null 
				&& (filename != null && !"".equals(filename)))
		{
			// SAVING is set before the write so onDestroy does not mark this store cancelled while
			// it saves.
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(
					playlist);
			
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}					
			}			
		}
		else
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(
				getActionPrefix() + "broadcast.PLAYLIST_SAVED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
				"com.AlteZo.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);		
	}	
	

	/**
	 * The broadcast carries the current status as its reason, so callers set the specific error
	 * status first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(
				getActionPrefix() + "broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
				"com.AlteZo.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra(
					"com.AlteZo.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(
					"com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);		
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast sent from onHandleIntent
		// finds the manager set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}
	
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;		
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy()
	{
		// A store is left alone while the status is SAVING, so a save is not cut short; a running
		// or pending load is marked cancelled, as is any running or pending expander.
		if (status != PlaylistStatus.SAVING
			&& (playlistStore != null 
			    && (playlistStore.isRunning() 
			    		|| playlistStore.isPending())))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null 
				&& (playlistExpander.isRunning() 
						||playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// LOAD sets LOADING first so isLoading is true for the whole load; loadPlaylist then
			// replaces it unless the loader was cancelled.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent
				    .getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");

				// Without the extra, the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMilliseconds = intent.getLongExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliseconds);
					
					// A cancel seen here overrides any result: CANCELLED_LOADING replaces the
					// status and an error broadcast goes out even if the load finished.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}					
					else if (playlistLoaded != null)
					{
						if (playlistLoaded != null)
						{
							Intent loadedIntent = new Intent();
				
							loadedIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
							// currentPlaylist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist get the loaded playlist.
							currentPlaylist = playlistLoaded;
							
							loadedIntent.putExtra(
									"com.AlteZo.PlaylistManager.extra.FILENAME", filename);
		
							loadedIntent.putExtra(
									"com.AlteZo.PlaylistManager.extra.PLAYLIST_ID",
									playlistLoaded.id);
		
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
		
						notLoadedIntent.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
						// This status is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(
								"com.AlteZo.PlaylistManager.extra.STATUS", status.name());
		
						notLoadedIntent.putExtra(
								"com.AlteZo.PlaylistManager.extra.FILENAME", filename);
		
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// EXPAND works on currentPlaylist as set by an earlier LOAD or by
				// setCurrentPlaylist; with none it ends as ERROR_EXPANDING.
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;
				Playlist playlistExpanded = null;
				
				if (playlistToExpand != null)
				{
					// The id is captured before expansion so error broadcasts name the playlist
					// that was asked for.
					String originalPlaylistId = playlistToExpand.id;
					
					// Each extra is a string-array resource id; the four arrays go to setTracks
					// together.
					int fileRes = intent.getIntExtra(
						"com.AlteZo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra(
						"com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descRes = intent.getIntExtra(
						"com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesRes = intent.getIntExtra(
						"com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent
						    .getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");
					
					// An empty filename turns saving off even with the flag set; savePlaylist
					// itself rejects a null filename with ERROR_SAVING.
					boolean saveAfterExpand = 
						(!"".equals(filename)
							&& intent.getBooleanExtra(
							    "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A cancel received before this point ends the request with
					// CANCELLED_EXPANDING and no expansion is built.
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}					
					else if (playlistToExpand != null)
					{					
						Resources resources = getResources();
						
						if (resources != null)
						{
					        playlistExpander = new Playlist.PlaylistExpander(
					        		    playlistToExpand.id,
					    			playlistToExpand.name);
					        
					        if (playlistExpander != null)
						    {
								String[] files = resources.getStringArray(fileRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descRes);					

								String[] trackTypes = resources.getStringArray(typesRes);									
						        
								// The expanded playlist copies these fields from the original, so
								// it keeps the original's source, ptr, alt and format.
								playlistExpander.source = playlistToExpand.source;
								playlistExpander.ptr = playlistToExpand.ptr;
								playlistExpander.alt = playlistToExpand.alt;
								playlistExpander.format = playlistToExpand.format;
								
								playlistExpanded = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();						
						    }
						}
					}

					// As in LOAD, a cancel during the build wins over its result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}					
					else if (playlistExpanded != null)
					{
						// When saveAfterExpand is set, savePlaylist below replaces EXPANDED with
						// SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlistExpanded);
						
						if (playlistExpanded != null)
						{
							Intent loadedIntent = new Intent();
				
							loadedIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
							// Replaced before the broadcast so receivers see the expanded playlist
							// through getCurrentPlaylist.
							currentPlaylist = playlistExpanded;
							
		
							loadedIntent.putExtra(
									"com.AlteZo.PlaylistManager.extra.PLAYLIST_ID",
									playlistExpanded.id);
		
							broadcastManager.sendBroadcast(loadedIntent);
						}
						
						if (saveAfterExpand)
						{							
							savePlaylist(playlistExpanded, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// SAVE writes currentPlaylist to the given filename; its broadcasts come from
				// savePlaylist.
				this.setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = Radio181760_PlaylistManager.currentPlaylist;

				final String filename = intent
						.getStringExtra("com.AlteZo.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Do nothing; everything done in onStartCommand()
			}
		}
	}



	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
			// intents one at a time and would reach it only after a running LOAD or EXPAND
			// finished.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// super still queues the intent, so the CANCEL later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
}
