/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a stored playlist and
 * can reject it as stale by age. An expand builds a full playlist from the last loaded one plus
 * four string-array resources, and can save it afterwards. A save writes the last loaded playlist.
 * That playlist sits in a static field shared by all three actions, and the status is kept both in
 * a field and in private shared preferences, so other components can query it through the static
 * helpers; a cancel intent takes effect as soon as it arrives rather than waiting in the queue.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.AlteZo.Playlist.PlaylistExpander;
import com.AlteZo.Playlist.PlaylistLoader;
import com.AlteZo.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio181763_PlaylistManager extends IntentService {

  public Radio181763_PlaylistManager() {
    super("Radio181763_PlaylistManager");
  }
  
  /**
   * Sets a max age of 0, which makes loadPlaylist skip the staleness check and accept a stored
   * playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio181763_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  static Playlist getLoadedPlaylist() { return loadedPlaylist; }
  
  static boolean isExpanding(ContextWrapper w) { return readStatus(w) == PlaylistStatus.EXPANDING; }
  
  /**
   * Both this and isBusySaving count EXPANDING as busy, since an expansion can be followed by a
   * save when the intent asks for one.
   */
  static boolean isLoading(ContextWrapper w) {
    PlaylistStatus ps = readStatus(w);
    return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
  }
  
  static boolean isBusySaving(ContextWrapper w) {
    PlaylistStatus ps = readStatus(w);
    return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
  }
  
  static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is marked cancelled only for a pending or running load, never while the status is
    // SAVING; any pending or running expansion is cancelled.
    if(status != PlaylistStatus.SAVING && 
       loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = LoaderState.CANCELLED;
    }
    if(expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents arrive here one after another on the worker thread, so load, expand and save never
    // overlap within one service instance.
    if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
          // Written first so that isLoading reports true for the whole read.
          setStatus(PlaylistStatus.LOADING);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          final String MAX_AGE_MILLISECS_DEFAULT = "86400000";
          // The 86400000 ms (24 h) default applies only when the extra is missing; intents from
          // createLoadIntent carry 0 instead.
          long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  Long.parseLong(MAX_AGE_MILLISECS_DEFAULT));
          if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
          }
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after the read so that a cancel arriving mid-load replaces whatever status
          // loadPlaylist left with CANCELLED_LOADING and no playlist is published.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Kept statically so a later EXPAND or SAVE intent works on this playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else if (ACTION_EXPAND.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          // Expansion starts from the playlist left by the last successful load or expand; with
          // none, it ends as ERROR_EXPANDING with no filename or id in the error.
          Playlist template = loadedPlaylist;
          if (template != null) {
            Playlist playlist = null;
            String playlistId = template.id;
            // Each id falls back to 0 when absent, and getStringArray throws
            // Resources.NotFoundException for an id that names no array, so callers need to pass
            // all four.
            int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULTS_IDENTIFIER);
            int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULTS_IDENTIFIER);
            int descriptionsResid =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULTS_IDENTIFIER);
            int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULTS_IDENTIFIER);
            boolean saveAfterExpanding = false;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so the flag is still read; if it is true,
            // savePlaylist then rejects the null name with ERROR_SAVING.
            if (!"".equals(filename)) {
              saveAfterExpanding = 
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULTS_BOOLEAN);
            }
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, template.id);
              return;
            } else if (template != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new PlaylistExpander(template.id, template.name);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResid);
                  String[] titles = resources.getStringArray(titlesResid);
                  String[] descriptions = resources.getStringArray(descriptionsResid);
                  String[] trackTypes = resources.getStringArray(trackTypesResid);
                  // Carries these template fields over so the built playlist keeps them.
                  expander.ptr = template.ptr;
                  expander.alt = template.alt;
                  expander.format = template.format;
                  expander.weightString = template.weightString;
                  playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
            // Catches a cancel that arrived from onStartCommand while the tracks were being built.
            if (expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the loaded playlist, so a later SAVE writes the expanded version.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              // Runs after the EXPANDED broadcast, so receivers hear of the expansion before the
              // SAVED or error broadcast.
              if (saveAfterExpanding) savePlaylist(playlist, filename);
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        } else if (ACTION_SAVE.equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          // With no loaded playlist or no filename, savePlaylist reports ERROR_SAVING.
          savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
          // Handled in onStartCommand().
        }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread as soon as the intent arrives, so the flags below are set
      // even while another intent is still being handled.
      if (Radio181763_PlaylistManager.ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  static PlaylistStatus readStatus(ContextWrapper w) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = w.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
      // The stored value must be a PlaylistStatus constant name, because valueOf throws
      // IllegalArgumentException for anything else.
      result = PlaylistStatus.valueOf(s);
    }
    return result;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the read, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // Cancelled or failed reads return null; a failed one records ERROR_LOADING.
        boolean failed = loader.isCancelled() || loader.hasError();
        if (!loader.isCancelled() && loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (failed) return result;
        // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
        // 90000000, which exceeds the limit, so the result is STALE and null; a timestamp in the
        // future gives a negative age and is also STALE.
        long age = now - loader.timestamp;
        if (maxAgeMillis > 0) {
          if (age < 0 || age > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return result;
          }
        }
        result = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      } catch(FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      
    }
    return result;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field, so a cancel or onDestroy during the save sees this saving loader.
    loader = new PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e)  {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
   
  private void setStatus(PlaylistStatus newValue) {
    // commit writes synchronously, so readStatus from any thread sees the new value once this
    // returns.
    status = newValue;
    writeStatus(STATUS, newValue);
  }
  
  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name lets receivers tell which operation failed and whether it was
    // cancelled.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private static final String PREFS_NAME = "com.AlteZo.Radio181763.PlaylistManager";
  private static final String STATUS = "STATUS";
  private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
  private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
  private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
  private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
  /**
   * Returns the prefix shared by every action and broadcast name, but not by the extras.
   */
  public static String getActionPrefix() { return PREFS_NAME + "."; }
  // Extras use a prefix without the "Radio181763" part.
  private static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = 
      "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PLAYLIST_LOADED = 
      PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = 
      PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = 
      PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
  private static final int DEFAULTS_IDENTIFIER = 0;
  private static final boolean DEFAULTS_BOOLEAN = false;
  /**
   * Volatile fields are written by onStartCommand on the main thread and read by onHandleIntent on
   * the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives the service instance and is shared with callers through
   * getLoadedPlaylist and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
}
