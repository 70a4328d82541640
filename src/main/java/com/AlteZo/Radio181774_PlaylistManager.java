/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Progress is recorded as a PlaylistStatus that lives
 * both in a field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isExpanding-style helpers without binding to the service. A LOAD reads a file
 * through a PlaylistLoader and, if the file is recent enough, publishes the result in the static
 * loadedPlaylist. An EXPAND builds a new playlist from that one plus string-array resources and
 * may save it, and a SAVE writes loadedPlaylist out. CANCEL is acted on in onStartCommand on the
 * main thread, so it can flag a running loader or expander without waiting behind queued work.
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

public class Radio181774_PlaylistManager extends IntentService
{
 /**
  * Static so it outlives each service instance. EXPAND and SAVE act on it, so it must first be set
  * by a successful LOAD, an earlier EXPAND or setLoadedPlaylist.
  */
 private static Playlist loadedPlaylist = null;

 private static final String ACTION_PREFIX = "com.AlteZo.Radio181774.PlaylistManager.action.";
 private static final String ACTION_BROADCAST_PREFIX = "com.AlteZo.Radio181774.PlaylistManager.broadcast.";
 private static final String EXTRA_PREFIX = "com.AlteZo.PlaylistManager.extra.";

 private static final String SHARED_PREFERENCES_NAME
                              = "com.AlteZo.Radio181774.PlaylistManager";
 private static final String STATUS_SHARED_PREFS_KEY = "STATUS";

 /**
  * Volatile because onStartCommand and onDestroy cancel these on the main thread while the worker
  * thread is using them; each job replaces them with a new instance.
  */
 private volatile Playlist.PlaylistLoader loader = null;
 private volatile Playlist.PlaylistExpander expander = null;
 private LocalBroadcastManager broadcastManager = null;

 /**
  * Set only by a CANCEL intent, and checked by both LOAD and EXPAND.
  */
 private volatile boolean cancelled = false; 
 /**
  * Mirrors the value last written to SharedPreferences; setStatus keeps the two in step, and the
  * broadcasts read it.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

 public Radio181774_PlaylistManager()
 {
  super( "Radio181774_PlaylistManager" );
 }

 @Override
 protected void onHandleIntent( Intent workIntent )
 {
  if (workIntent != null)
  {
   final String action = workIntent.getAction();

   if ((ACTION_PREFIX + "LOAD").equals(action))
   {
    setStatus( PlaylistStatus.LOADING );

    final String
    filename = workIntent.getStringExtra( EXTRA_PREFIX + "FILENAME" );

    // defaults to one day
    final long
    maxAgeMillisecs = workIntent.getLongExtra
                         (
                          EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                          86400000L
                         );

    // An absent or empty filename fails before any file access; when the filename was null, the
    // error broadcast carries no FILENAME extra.
    if ((filename == null) || "".equals(filename))
    {
     setStatus( PlaylistStatus.ERROR_LOADING );
     broadcastError( filename, null );
     return;
    }

    // Returns null unless the file loaded and passed the age check; by this point loadPlaylist has
    // already set the status.
    final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

    // A cancellation flagged during the load overrides whatever status loadPlaylist set, and any
    // playlist it returned is dropped.
    if
    (
     cancelled ||
     ( (loader != null) && loader.isCancelled() ) ||
     ( (expander != null) && expander.isCancelled() )
    )
    {
     setStatus( PlaylistStatus.CANCELLED_LOADING );
     broadcastError( filename, null );
     return;
    }

    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
    if (playlist == null)
    {
     Intent notLoadedIntent = new Intent();
     notLoadedIntent.setAction
      ( ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" );
     notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

     notLoadedIntent.putExtra
      ( EXTRA_PREFIX + "STATUS", status.name() );

     notLoadedIntent.putExtra( EXTRA_PREFIX + "FILENAME",
                               filename );

     broadcastManager.sendBroadcast( notLoadedIntent );
     return;
    }

    if (playlist != null)
    {
     Intent loadedIntent = new Intent();
     loadedIntent.setAction
       ( ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED" );
     loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

     // Published before broadcasting, so receivers that call getLoadedPlaylist see the new
     // playlist.
     loadedPlaylist = playlist;

     loadedIntent.putExtra( EXTRA_PREFIX + "FILENAME",
                            filename );

     loadedIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID",
                            playlist.id );

     broadcastManager.sendBroadcast( loadedIntent );
    }

    return;
   }

   if ((ACTION_PREFIX + "EXPAND").equals(action))
   {
    setStatus( PlaylistStatus.EXPANDING );
    // Read once into a local, so the whole expansion works from one base playlist.
    final Playlist prevPlaylist = loadedPlaylist;

    if (prevPlaylist == null)
    {
     setStatus( PlaylistStatus.ERROR_EXPANDING );
     broadcastError( null, null );
     return;
    }

    final String
    origPlaylistId = prevPlaylist.id;

    // All four resource IDs must be supplied; with the default 0, Resources.getStringArray throws
    // Resources.NotFoundException.
    final int
    filesResId = workIntent.getIntExtra( EXTRA_PREFIX + "FILES_RES_ID",
                                         0 );
    final int
    titlesResId = workIntent.getIntExtra( EXTRA_PREFIX + "TITLES_RES_ID",
                                          0 );
    final int
    descriptionsResId =
     workIntent.getIntExtra( EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0 );

    final int
    trackTypeResId =
     workIntent.getIntExtra( EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0 );

    final String
    filename = workIntent.getStringExtra( EXTRA_PREFIX + "FILENAME" );

    // A save is requested only when the extra is true and the filename is not empty; savePlaylist
    // still turns a null name into ERROR_SAVING.
    final boolean
    saveAfterExpanding =
     (!("".equals(filename)) &&
      workIntent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
                                 false));

    Playlist playlist = null;

    if (cancelled)
    {
     setStatus( PlaylistStatus.CANCELLED_EXPANDING );
     broadcastError( null, origPlaylistId );
     return;
    }
    else
    {
     final Resources res = getResources();
     if (res != null)
     {
      // Stored in the field so a CANCEL arriving during the build can reach it through
      // expander.cancel().
      expander =
       new Playlist.PlaylistExpander( prevPlaylist.id, prevPlaylist.name );

      if (expander != null)
      {
       final String[]
       filesResArray = res.getStringArray( filesResId );

       final String[]
       titlesResArray = res.getStringArray( titlesResId );

       final String[]
       descriptionsResArray = res.getStringArray( descriptionsResId );

       final String[]
       trackTypeArray = res.getStringArray( trackTypeResId );

       expander.ptr = prevPlaylist.ptr;
       expander.alt = prevPlaylist.alt;
       expander.format = prevPlaylist.format;
       expander.weightString = prevPlaylist.weightString;

       playlist = expander.setTracks
                   (filesResArray, titlesResArray, descriptionsResArray,
                    trackTypeArray).build();
      }
     }
    }

    // Checked after the build, so a cancel that arrived during expansion wins over a playlist that
    // was built.
    if ((expander != null) && expander.isCancelled())
    {
     setStatus( PlaylistStatus.CANCELLED_EXPANDING );
     broadcastError( null, origPlaylistId );
     return;
    }

    if (playlist == null)
    {
     setStatus( PlaylistStatus.ERROR_EXPANDING );
     broadcastError( null, origPlaylistId );
     return;
    }

    // status becomes "expanded", even if you later choose to save the playlist
    setStatus( PlaylistStatus.EXPANDED );

    // Receives the expanded playlist.
    AudioService.onPlaylistExpanded(playlist);

    if (playlist != null)
    {
     Intent expandedIntent = new Intent();
     expandedIntent.setAction
      (ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");

     expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
     // Replaces the base, so a later SAVE or EXPAND works on the expanded playlist.
     loadedPlaylist = playlist;

     expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
                             playlist.id);

     broadcastManager.sendBroadcast( expandedIntent );
    }

    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and then to SAVED
    // or ERROR_SAVING.
    if (saveAfterExpanding)
    {
     savePlaylist( playlist, filename );
    }

    return;
   }

   if ((ACTION_PREFIX + "SAVE").equals(action))
   {
    setStatus( PlaylistStatus.SAVING );

    savePlaylist
     (loadedPlaylist, workIntent.getStringExtra(EXTRA_PREFIX + "FILENAME"));

    return;
   }

   // The cancelling is done in onStartCommand; this branch only consumes the queued intent.
   if ((ACTION_PREFIX + "CANCEL").equals(action))
   {
    return;
   }
  }
 }

 @Override
 public int onStartCommand( Intent workIntent, int flags, int startId )
 {
  if (workIntent != null)
  {
   final String action = workIntent.getAction();

   // Runs on the main thread before the intent is queued, so cancellation reaches a job in
   // progress instead of waiting behind it.
   if ((ACTION_PREFIX + "CANCEL").equals(action))
   {
    cancelled = true;

    if (loader != null)
    {
     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null) expander.cancel();
    // Stopping the service leads to onDestroy, which also cancels anything still pending or
    // running.
    stopSelf();
   }
  }

  return super.onStartCommand(workIntent, flags, startId);
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
  // Must be set before any job runs, since every broadcast goes through it.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy()
 {
  // savePlaylist reuses the loader field for writing, so while the status is SAVING the loader is
  // left alone and the write can finish.
  if (status != PlaylistStatus.SAVING)
  {
   if
   (
    (loader != null) &&
    loader.isRunning()
   )
   {
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
  }

  if
  (
   (expander != null) &&
   (expander.isPending() || expander.isRunning())
  )
  {
   expander.cancel();
  }

  super.onDestroy();
 }

 static public String getActionPrefix()
 {
  return "com.AlteZo.Radio181774.PlaylistManager.";
 }

 /**
  * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is accepted.
  */
 static Intent createLoadIntent( Context context, String filename )
 {
  Intent loadIntent = new Intent( ACTION_PREFIX + "LOAD",
                                  null, context,
                                  Radio181774_PlaylistManager.class );

  loadIntent.putExtra( EXTRA_PREFIX + "FILENAME", filename );

  loadIntent.putExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                       0L );

  return loadIntent;
 }

 private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
 {
  Playlist playlist = null;

  loader = new Playlist.PlaylistLoader();

  if (loader != null)
  {
   try
   {
    // Taken before the load, so time spent reading does not count toward the file's age.
    final long startTimeMillis = System.currentTimeMillis();

    loader.load( this, filename );

    // If open was cancelled, the status stays as it was and null is returned. If it failed without
    // an exception, the status becomes ERROR_LOADING.
    if ( !loader.isCancelled() && !loader.hasError() )
    {
     // For example, with startTimeMillis 1,000,000 and loader.timestamp 940,000 the age is 60,000
     // ms, which is fresh under the one-day default; a timestamp later than the start gives a
     // negative age, which is STALE unless maxAgeMillisecs is 0 or less.
     final long fileAgeMillisecs = (startTimeMillis - loader.timestamp);

     if
     (
      (maxAgeMillisecs <= 0) ||
       ((fileAgeMillisecs >= 0L) && (fileAgeMillisecs <= maxAgeMillisecs))
     )
     {
      playlist = loader.getPlaylist( this );
      setStatus( PlaylistStatus.FRESH );

      AudioService.onPlaylistLoaded(playlist);
     }
     else
     {
      setStatus( PlaylistStatus.STALE );
     }
    }
    else if ( loader.hasError() )
    {
     setStatus( PlaylistStatus.ERROR_LOADING );
    }
   }
   catch (FileNotFoundException fnf)
   {
    setStatus( PlaylistStatus.NOT_FOUND );
   }
   catch (IOException ioe)
   {
    ioe.printStackTrace();
    setStatus( PlaylistStatus.ERROR_LOADING );
   }
  }

  return playlist;
 }

 static void setLoadedPlaylist( Playlist playlist )
 {
  loadedPlaylist = playlist;
 }

 static Playlist getLoadedPlaylist() { return loadedPlaylist; }

 /**
  * Falls back to UNKNOWN when nothing is stored; a stored name that matches no constant makes
  * valueOf throw IllegalArgumentException.
  */
 static PlaylistStatus readStatus( ContextWrapper contextWrapper )
 {
  PlaylistStatus result = PlaylistStatus.UNKNOWN;

  SharedPreferences sharedPrefs =
   contextWrapper.getSharedPreferences( SHARED_PREFERENCES_NAME,
                                        Context.MODE_PRIVATE);

  if
  (
   (sharedPrefs != null) &&
   (sharedPrefs.contains(STATUS_SHARED_PREFS_KEY))
  )
  {
   result = PlaylistStatus.valueOf
             ( sharedPrefs.getString(STATUS_SHARED_PREFS_KEY,
                                     PlaylistStatus.UNKNOWN.name()) );
  }

  return result;
 }

 static boolean isExpanding( ContextWrapper contextWrapper )
 {
  return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
 }

 static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
 {
  PlaylistStatus status = readStatus(contextWrapper);
  return ((status == PlaylistStatus.LOADING) ||
          (status == PlaylistStatus.EXPANDING));
 }

 static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
 {
  PlaylistStatus status = readStatus(contextWrapper);
  return ((status == PlaylistStatus.SAVING) ||
          (status == PlaylistStatus.EXPANDING));
 }

 private void saveStatus( String prefsKey,
                          PlaylistStatus playlistStatus )
 {
  SharedPreferences sharedPrefs =
   getSharedPreferences( SHARED_PREFERENCES_NAME,
                         Context.MODE_PRIVATE);

  if (sharedPrefs != null)
  {
   SharedPreferences.Editor editor = sharedPrefs.edit();
   if (editor != null)
   {
    editor.putString( prefsKey, playlistStatus.name() );
    // commit writes synchronously, so the status is stored before setStatus returns and before any
    // broadcast that follows it goes out.
    editor.commit();
   }
  }
 }

 /**
  * Every status change goes through here, so the field and the stored copy agree.
  */
 private void setStatus( PlaylistStatus newStatus )
 {
  status = newStatus;
  saveStatus( STATUS_SHARED_PREFS_KEY, status );
 }

 /**
  * A null playlist or a null or empty filename skips the write; like an IOException from the
  * write, it falls through to ERROR_SAVING and an error broadcast.
  */
 private void savePlaylist( Playlist playlist, String filename )
 {
  if
  ( (playlist != null) &&
    ((filename != null) && !("".equals(filename))) )
  {
   setStatus( PlaylistStatus.SAVING );

   loader = new Playlist.PlaylistLoader( playlist );

   if (loader != null)
   {
    try
    {
     loader.save( this, filename );
     setStatus( PlaylistStatus.SAVED );
     broadcastPlaylistSaved( filename );
     return;
    }
    catch (IOException ioe)
    {
     ioe.printStackTrace();
    }
   }
  }

  setStatus( PlaylistStatus.ERROR_SAVING );
  broadcastError( filename, null );
 }

 private void broadcastPlaylistSaved( String filename )
 {
  Intent savedIntent = new Intent();
  savedIntent.setAction
   (ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
  savedIntent.addCategory( Intent.CATEGORY_DEFAULT );

  savedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
  broadcastManager.sendBroadcast( savedIntent );
 }

 /**
  * Always carries the current status; FILENAME and PLAYLIST_ID are added only when given, so
  * receivers must allow for either to be missing.
  */
 private void broadcastError( String filename, String originalPlaylistId )
 {
  Intent errorIntent = new Intent();
  errorIntent.setAction( ACTION_BROADCAST_PREFIX + "ERROR" );

  errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
  errorIntent.putExtra( EXTRA_PREFIX + "STATUS",
                        status.name() );

  if (filename != null)
  {
   errorIntent.putExtra( EXTRA_PREFIX + "FILENAME",
                         filename );
  }

  if (originalPlaylistId != null)
  {
   errorIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID",
                         originalPlaylistId );
  }

  broadcastManager.sendBroadcast( errorIntent );
 }
}
