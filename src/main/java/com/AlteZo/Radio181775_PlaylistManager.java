/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast and by a status name kept in private shared
 * preferences. LOAD reads a file through a PlaylistLoader, rejects data older than the requested
 * age and publishes the result as the static current playlist. EXPAND rebuilds that playlist with
 * track arrays from string-array resources and can save it afterwards; SAVE writes the current
 * playlist. CANCEL is handled on the main thread in onStartCommand, which marks the running loader
 * or expander cancelled; the worker checks for this after each step.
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

public class Radio181775_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker; it mirrors the value setStatus persists.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, every later request handled by
	 * this service instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so that a cancel or onDestroy can mark it
	 * cancelled from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander of the latest EXPAND request, kept so that it can be cancelled from the main
	 * thread; the LOAD branch also checks whether it is cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and receivers of the loaded or expanded broadcasts fetch it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio181775_PlaylistManager()
	{
		super( "Radio181775_PlaylistManager" );
		// Only the in-memory value is set here; the persisted status keeps whatever was last
		// written until the first setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Reads the status that saveStatus wrote to the same preferences file, so callers see the last
	 * state even after the service has stopped; with no stored value it answers UNKNOWN.
	 */
	static PlaylistStatus readStatus( ContextWrapper c )
	{
		PlaylistStatus f = PlaylistStatus.UNKNOWN;  // default to UNKNOWN if we can't read status from shared preferences
		SharedPreferences prefs = c.getSharedPreferences( "com.AlteZo.Radio181775.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null )
			if ( prefs.contains( "STATUS" ) )
				f = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
		
		return f;
	}

	/**
	 * Judged only from the persisted status, so it is true from the moment a LOAD or EXPAND
	 * request sets its status until a later status replaces it.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper c )
	{
		PlaylistStatus s = readStatus( c );
		return s == PlaylistStatus.LOADING  ||  s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper c )
	{
		PlaylistStatus s = readStatus( c );
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for SAVING or EXPANDING; an EXPAND request can itself end in a save when its intent
	 * asks for one.
	 */
	static boolean isSavingOrExpanding( ContextWrapper c )
	{
		PlaylistStatus s = readStatus( c );
		return s == PlaylistStatus.SAVING  ||  s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p;
	}

	public static String getActionPrefix()
	{
		return "com.AlteZo.Radio181775.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
	 * check in loadPlaylist, whereas an intent without that extra gets the 24-hour default.
	 */
	static Intent createLoadIntent( Context c, String filename )
	{
		Intent intent = new Intent( Radio181775_PlaylistManager.getActionPrefix() + "action.LOAD", null, c, Radio181775_PlaylistManager.class );
		intent.putExtra( "com.AlteZo.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)( 0 ) );  // no limit
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because every broadcast is sent from onHandleIntent or its helpers, which only
		// run after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A loader used for saving is left running so the write can finish; any other running load
		// is marked CANCELLED.
		if ( ( this.status != PlaylistStatus.SAVING )  &&  ( this.playlistFile != null )  &&  this.playlistFile.isRunning() )
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel unless we were saving

		// An expansion that is pending or running is cancelled when the service goes away.
		if ( ( this.expander != null )  &&  ( this.expander.isRunning()  ||  this.expander.isPending() ) )
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) 
	{
		// onHandleIntent is called once for each queued intent, in order, on the single worker
		// thread, so requests never overlap.
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
			{
				this.setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.AlteZo.PlaylistManager.extra.FILENAME" );
				// 24*60*60*1000 = 86,400,000 ms; used only when the intent carries no max-age
				// extra.
				long maxAgeMilliseconds = intent.getLongExtra( "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)( 24*60*60*1000 ) ); // default max age 24 hours

				if ( ( filename != null ) && !"".equals( filename ) )
				{
					// loadPlaylist returns null on a cancel, an error, a missing file or stale
					// data, and has already set the matching status, except after a cancel, which
					// leaves LOADING for the check below to replace.
					Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );

					// check whether the user pressed cancel while loading or once the load finished
					if ( this.cancelled  ||  ( this.playlistFile != null  &&  this.playlistFile.isCancelled() )  ||  ( this.expander != null  &&  this.expander.isCancelled() ) )
					{
						// generate a cancelled set status and broadcast
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						// The error broadcast carries CANCELLED_LOADING and the filename but no
						// playlist id.
						this.broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						// broadcast, load playlist
						if ( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist get the new one; the status
							// stays FRESH as loadPlaylist set it.
							Radio181775_PlaylistManager.setCurrentPlaylist( playlist );
							broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.FILENAME", filename );
							broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							this.broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						// generate an unable to load request and broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.STATUS", this.status.name() );
						broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.FILENAME", filename );
						this.broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					// generate an invalid request (filename) and broadcast
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					// The filename is null or empty here; broadcastError leaves out a null
					// filename, so receivers may get only the ERROR_LOADING status.
					this.broadcastError( filename, null );
				}
			}
			else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
			{
				this.setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				// Everything after this works on the static current playlist; without one, the
				// request fails at once with ERROR_EXPANDING and no ids.
				Playlist mainPlaylist = Radio181775_PlaylistManager.getCurrentPlaylist();
				if ( mainPlaylist != null )
				{
					String playlistId = mainPlaylist.id;
					// The four ids must name string-array resources; the default 0 names none, and
					// getStringArray would then throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra( "com.AlteZo.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra( "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra( "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId = intent.getIntExtra( "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = intent.getStringExtra( "com.AlteZo.PlaylistManager.extra.FILENAME" );
					// A null filename passes the empty check, so with the flag set a save is still
					// attempted, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ( ( !"".equals( filename ) )  &&  ( intent.getBooleanExtra( "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) );
				
					// we were cancelled in between so no point in continuing
					if ( this.cancelled )
					{
						playlist = null;  // redundant
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );  // don't even bother saving
						this.broadcastError( null, mainPlaylist.id );
						// Returns before any expander is created, leaving the current playlist as
						// it was.
						return;
					}
					else if ( mainPlaylist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							// The expander is given the main playlist's id and name here, and its
							// ptr, alt, format and weightString below; only the four track arrays
							// come from resources.
							this.expander = new Playlist.PlaylistExpander( mainPlaylist.id, mainPlaylist.name );
							if ( this.expander != null )
							{
								String[] fileUrls = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								this.expander.ptr = mainPlaylist.ptr;
								this.expander.alt = mainPlaylist.alt;
								this.expander.format = mainPlaylist.format;
								this.expander.weightString = mainPlaylist.weightString;
								// setTracks takes the four parallel arrays and build produces the
								// expanded playlist; a null result leads to ERROR_EXPANDING below.
								playlist = this.expander.setTracks( fileUrls, titles, descriptions, trackTypes ).build();
							}
						}
					}
		
					// Checked after building because a CANCEL arriving on the main thread during
					// expansion cancels the expander; a playlist built in that case is discarded.
					if ( ( this.expander != null )  &&  this.expander.isCancelled() )
					{
						// we might have loaded it but the user hit cancel
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, playlistId );
					}
					else if ( playlist != null )
					{
						// Order matters: status EXPANDED, then AudioService, then the current
						// playlist is replaced and broadcast, and only then the optional save,
						// which moves the status on to SAVING and then to SAVED or ERROR_SAVING.
						this.setStatus( PlaylistStatus.EXPANDED );
					
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded( playlist );

						if ( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							Radio181775_PlaylistManager.setCurrentPlaylist( playlist );
							broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							this.broadcastManager.sendBroadcast( broadcastIntent );
						}

						// Save after expanding if requested.
						if ( saveAfterExpanding )
							savePlaylist( playlist, filename );
					}
					else
					{
						// ERROR EXPANDING
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );  // don't even bother saving
						this.broadcastError( null, playlistId );
					}
				}
				else
				{
					// ERROR EXPANDING
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );  // don't even bother saving
					// With no current playlist to expand, neither a filename nor a playlist id is
					// reported.
					this.broadcastError( null, null );
				}
			}
			else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
			{
				this.setStatus( PlaylistStatus.SAVING );
				Playlist mainPlaylist = Radio181775_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra( "com.AlteZo.PlaylistManager.extra.FILENAME" );
				
				// With no current playlist, or a null or empty filename, savePlaylist reports
				// ERROR_SAVING and sends an error broadcast.
				savePlaylist( mainPlaylist, filename );
			}
			else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
			}
		}
    }

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) 
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier request.
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				this.cancelled = true;

				if ( this.playlistFile != null )
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if ( this.expander != null )
					this.expander.cancel();

				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}

        // The CANCEL intent is still handed to super, which queues it like any other;
        // onHandleIntent takes no action for it.
        return super.onStartCommand( intent, flags, startId );
    }

	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
	{
		Playlist result = null;
		// A new loader for each load, stored in the field so that onStartCommand and onDestroy can
		// cancel it.
		this.playlistFile = new Playlist.PlaylistLoader();
		if ( this.playlistFile != null )
		{
			try
			{
				// The time is read before loading, so the load's own duration does not add to the
				// playlist's age.
				long currentMilliseconds = System.currentTimeMillis();
				this.playlistFile.load( this, filename );
				if ( this.playlistFile.isCancelled()  ||  this.playlistFile.hasError() )
				{
					// A cancelled or failed load returns null. A cancel leaves the status
					// unchanged; a failure sets ERROR_LOADING.
					if ( this.playlistFile.hasError() )
						this.setStatus( PlaylistStatus.ERROR_LOADING );
				}
				else
				{
					// Example: a current time of 90,000,000 and a timestamp of 1,000,000 give an
					// age of 89,000,000 ms, which is above the 86,400,000 default, so the status
					// becomes STALE.
					long ageInMilliseconds = currentMilliseconds - this.playlistFile.timestamp;
 
					// A max age of 0 or less turns off the check; when a limit is set, a timestamp
					// later than now (a negative age) also counts as stale.
					if ( ( maxAgeMilliseconds > 0 )  &&  ( ( ageInMilliseconds < 0 )  ||  ( ageInMilliseconds > maxAgeMilliseconds ) ) )
					{
						this.setStatus( PlaylistStatus.STALE );
					}
					else
					{
						result = this.playlistFile.getPlaylist( this );
						this.setStatus( PlaylistStatus.FRESH );
						// AudioService is told only about fresh playlists; stale, cancelled and
						// failed loads return null without notifying it.
						AudioService.onPlaylistLoaded( result );
					}
				}
			}
			catch ( FileNotFoundException e )
			{
				// Caught before IOException because FileNotFoundException is a subclass, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	private void savePlaylist( Playlist p, String filename )
	{
		// If any of the three checks fails, control falls through to the ERROR_SAVING handling at
		// the end.
		if ( ( p != null )  &&  ( filename != null )  &&  ( !"".equals( filename ) ) )
		{
			this.setStatus( PlaylistStatus.SAVING );
			// Stored in the field so a CANCEL can still mark it cancelled; onDestroy leaves it
			// alone because the status is SAVING while it runs.
			this.playlistFile = new Playlist.PlaylistLoader( p );
			if ( this.playlistFile != null )
			{
				try
				{
					this.playlistFile.save( this, filename );
					this.setStatus( PlaylistStatus.SAVED );
					this.broadcastPlaylistSaved( filename );
					// The early return keeps a successful save from reaching the error handling
					// below.
					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		
		// if we got here, the save attempt was an error
		this.setStatus( PlaylistStatus.ERROR_SAVING );
		this.broadcastError( filename, null );
	}

	/**
	 * Every state change goes through here, so the in-memory field and the persisted copy read by
	 * readStatus stay in step.
	 */
	private void setStatus( PlaylistStatus s )
	{
		this.status = s;
		saveStatus( "STATUS", this.status );
	}

	private void saveStatus( String key, PlaylistStatus value )
	{
		SharedPreferences prefs = this.getSharedPreferences( "com.AlteZo.Radio181775.PlaylistManager", MODE_PRIVATE );  
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, value.name() );
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to its next step.
				editor.commit();
			}
		}
	}

	/**
	 * Always includes the current status name; the filename and playlist id are added only when
	 * non-null, so receivers must allow for either to be missing.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.STATUS", this.status.name() );
		if ( filename != null )
			broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.FILENAME", filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		this.broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Sent only from savePlaylist, after a write that threw no IOException.
	 */
	private void broadcastPlaylistSaved( String filename )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.AlteZo.PlaylistManager.extra.FILENAME", filename );
		this.broadcastManager.sendBroadcast( broadcastIntent );
	}
}
