/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts, and each status is persisted
 * to SharedPreferences so other components can poll it with readStatus and the isSaving, isLoading
 * and isExpanding helpers. A load reads a file through a PlaylistLoader, can reject it as stale,
 * hands it to AudioService and makes it the static current playlist. An expansion builds a new
 * playlist from the current one plus four string-array resources, replaces the current playlist
 * and can then save it. Cancel requests are caught in onStartCommand on the main thread, where
 * they flag the shared volatile loader, expander and cancelled fields that the worker checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio181765_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent routes on; CANCEL is acted on in onStartCommand instead, before
     * the request is queued.
     */
    private static final String ACTION_LOAD = "com.AlteZo.Radio181765.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.AlteZo.Radio181765.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.AlteZo.Radio181765.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.AlteZo.Radio181765.PlaylistManager.action.CANCEL";

    /**
     * Receivers tell outcomes apart by action; the ERROR and NOT_LOADED broadcasts also carry the
     * current status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.AlteZo.Radio181765.PlaylistManager.broadcast.ERROR";

    /**
     * FILENAME is used both in incoming requests and in outgoing broadcasts; the four *_RES_ID
     * extras name string-array resources read during expansion.
     */
    private static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file and key where setStatus stores the latest status name for readStatus
     * to read back.
     */
    private static final String PREFS_NAME = "com.AlteZo.Radio181765.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * One day (24 × 3600 × 1000 ms), used only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS
     * extra.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it is shared across service instances and with any caller in the process; it is
     * replaced after a successful load or expansion and read by expand and save.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * maxAge is positive.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Radio181765_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Each case
     * except cancel also records its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        try {
            // Kept in a field rather than a local so onStartCommand and onDestroy can mark this
            // loader cancelled while load runs on the worker thread.
            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile != null) {
                // The time is taken before loading. For example, with ts 1,000,000 and a file
                // timestamp of 900,000, the age is 100,000 ms, which is fresh under a one-day
                // maxAge.
                long ts = System.currentTimeMillis();

                result = null;
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    if (maxAge > 0) {
                        long fileAgeMillisecs = ts - playlistFile.timestamp;
                        // A negative age, meaning a file timestamp later than now, is also treated
                        // as stale.
                        if (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }

                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent makes it current and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else if (playlistFile.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // This must be caught before IOException, of which it is a subclass; otherwise a
            // missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            result = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * The field feeds the broadcasts, while the persisted copy lets other components read the
     * status through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, this.status);
    }

    /**
     * Sends the status field as it stands, so callers set the status first; the filename and
     * playlist ID are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
     * sends an error broadcast. SAVING is set before the write so onDestroy leaves the loader
     * running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so the SAVING check in onDestroy and the cancel in onStartCommand
            // both see this loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME,
                                                                  Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, blocking the worker thread until the value is
                // stored; its boolean result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                String statusName = sharedPrefs.getString(PREF_STATUS,
                                                          PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * EXPANDING counts here as it does in isLoading, so both return true during an expansion.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Matches the action and broadcast names but not the extra keys, which use the shorter
     * "com.AlteZo.PlaylistManager." prefix.
     */
    public static String getPrefix() {
        return "com.AlteZo.Radio181765.PlaylistManager.";
    }

    public Radio181765_PlaylistManager() {
        super("Radio181765_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress, so a running save is left
        // to finish; the expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is validated, so an empty filename moves
                // the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING through the error broadcast even when a playlist was read.
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast the loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            Radio181765_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status may be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
                        // when the loader was cancelled without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static current playlist; when there is none, it ends
                // in ERROR_EXPANDING with no playlist ID.
                Playlist legacyPlaylist = getCurrentPlaylist();
                String legacyPlaylistID;
                Playlist expandedPlaylist;
                if (legacyPlaylist != null) {
                    legacyPlaylistID = legacyPlaylist.id;
                    expandedPlaylist = null;

                    // All four extras must name existing string-array resources. With the default
                    // of 0, getStringArray throws Resources.NotFoundException, and nothing here
                    // catches it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // False when the filename is empty or the flag is absent. A null filename
                    // passes this test, after which savePlaylist records ERROR_SAVING.
                    final boolean saveAfterExpanding =  !"".equals(outputFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, legacyPlaylist.id);
                        return;
                    } else if (legacyPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(legacyPlaylist.id,
                                                                             legacyPlaylist.name);
                            if (playlistExpander != null) {
                                String[] playlistFiles = resources.getStringArray(filesResID);
                                String[] playlistTitles = resources.getStringArray(titlesResID);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // The expanded playlist keeps these four fields from the current
                                // one; the four track arrays are passed to setTracks in this
                                // order.
                                playlistExpander.ptr = legacyPlaylist.ptr;
                                playlistExpander.alt = legacyPlaylist.alt;
                                playlistExpander.format = legacyPlaylist.format;
                                playlistExpander.weightString = legacyPlaylist.weightString;
                                expandedPlaylist = playlistExpander.setTracks(playlistFiles,
                                                                    playlistTitles,
                                                                    playlistDescriptions,
                                                                    trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while it
                    // builds; a cancel outweighs any playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {    // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, legacyPlaylistID);
                    } else {
                        if (expandedPlaylist != null) {
                            // The order is status, then AudioService, then the new current
                            // playlist and its broadcast, then an optional save that moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                // broadcast the expanded playlist, which becomes the current playlist
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, outputFilename);
                            }
                        } else {
                            // Reached when resources were null or the expander built nothing.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, legacyPlaylistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist records ERROR_SAVING and sends an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect at once, even while the worker is busy
        // with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
    
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
    
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
