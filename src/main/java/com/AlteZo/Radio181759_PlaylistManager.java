/*
 * Runs playlist load, expand and save jobs, one queued intent at a time, on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, and the static
 * isExpanding-style helpers read the status back from those preferences. Loading and expanding
 * both store their result in a static loadedPlaylist, and the save action writes out whatever is
 * held there. A CANCEL intent is handled in onStartCommand on the main thread: it flags the
 * in-flight loader or expander, and the worker checks those flags after each job.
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

public class Radio181759_PlaylistManager extends IntentService {

    //Actions
    static final String ACTION_LOAD = "com.AlteZo.Radio181759.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.AlteZo.Radio181759.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.AlteZo.Radio181759.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.AlteZo.Radio181759.PlaylistManager.action.CANCEL";

    //Broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = "com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.AlteZo.Radio181759.PlaylistManager.broadcast.ERROR";

    //Extras
    static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";

    //Shared preferences
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance. A successful load replaces it, a
     * successful expand replaces it with the expanded copy, and ACTION_SAVE writes out whatever it
     * holds.
     */
    private static Playlist loadedPlaylist;

    //Other variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are written by the worker thread and cancelled from the main thread in onStartCommand
     * and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and nothing shown clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager internalAudioServiceBroadcastManager;

    public Radio181759_PlaylistManager() {
        super("Radio181759_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio181759_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hit an I/O error. On
     * the cancelled path the status is not changed here and stays LOADING; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before parsing, so the time spent in load does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            //Check that it wasn't cancelled while parsing:
            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
            // fileAge 90,000,000 is larger, so the result is STALE. A timestamp later than now
            // gives a negative age, which is also STALE.
            long fileAge = now - loader.timestamp;
            if (maxAgeMillis > 0L) {
                if ((fileAge < 0L) || (fileAge > maxAgeMillis)) {
                    //The file is too old and it may not be an updated copy.
                    updateStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }
            }

            // The status becomes FRESH and the audio service is told about the playlist before
            // onHandleIntent runs its cancel check, so a late cancel still overwrites the status
            // with CANCELLED_LOADING.
            playlist = loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            //Notify the audio service of the loaded playlist:
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException and would otherwise be reported as ERROR_LOADING.
            PlaylistStatus errorStatus = PlaylistStatus.NOT_FOUND;
            updateStatus(errorStatus);
        } catch (IOException e) {
            e.printStackTrace();
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
            updateStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * If the key is absent it returns UNKNOWN. Enum.valueOf throws IllegalArgumentException when
     * the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in saveStatus.
        SharedPreferences settings = context.getSharedPreferences("com.AlteZo.Radio181759.PlaylistManager", Context.MODE_PRIVATE);

        if ((settings != null)  && (settings.contains(PREFS_STATUS))) {
            String status = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    public static String getKeyPrefix() {
        return "com.AlteZo.Radio181759.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio181759_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast, and no loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
            updateStatus(errorStatus);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // The loader field now holds the saving loader. This is why onDestroy checks for SAVING
        // before it marks the loader as cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set here, before any intent is handled, because every
        // broadcast helper uses it. Its broadcasts reach receivers in this process only.
        this.internalAudioServiceBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left untouched, so the save is not marked
        // cancelled. A running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Intents queued after this one wait until it returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding already reports true while
                // the file is being read.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1440 minutes × 60 × 1000 = 86,400,000 ms (24 hours). It applies
                // only when the extra is absent, because createLoadIntent always puts 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1440 * 60 * 1000);
                Playlist playlist;

                //Check filename
                if ((filename == null) || ("".equals(filename))) {
                    PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
                    updateStatus(errorStatus);
                    broadcastError(filename, null);

                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);
                //Check if loading was cancelled:
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    // A cancel replaces whatever status loadPlaylist left behind (FRESH, STALE or
                    // another), and no loaded broadcast is sent.
                    PlaylistStatus errorStatus = PlaylistStatus.CANCELLED_LOADING;
                    updateStatus(errorStatus);
                    broadcastError(filename, null);

                    return;
                }

                // The broadcast carries the current status: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent loadInvalidFile = new Intent();
                    loadInvalidFile.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadInvalidFile.addCategory(Intent.CATEGORY_DEFAULT);
                    loadInvalidFile.putExtra(EXTRA_STATUS, status.name());
                    loadInvalidFile.putExtra(EXTRA_FILENAME, filename);

                    internalAudioServiceBroadcastManager.sendBroadcast(loadInvalidFile);
                    return;
                }

                if (playlist != null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is updated before the broadcast, so receivers that call
                    // getLoadedPlaylist get this playlist.
                    loadedPlaylist = playlist;
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    internalAudioServiceBroadcastManager.sendBroadcast(loadIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the playlist held from the last load or expand, not on a
                // file.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                com.AlteZo.Playlist expandedPlaylist = null;
                String playlistID;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfter;

                if (playlist == null) {
                    PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                    updateStatus(errorStatus);
                    broadcastError(null, null);

                    return;
                }

                // Each extra must name a string-array resource. An absent extra reads as 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save. A null filename still takes the boolean extra,
                // and if that is true, savePlaylist rejects the null name with ERROR_SAVING.
                saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                expandedPlaylist = null;
                // The id is kept aside here so the cancel and error broadcasts below can carry it.
                playlistID = playlist.id;

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new com.AlteZo.Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // ptr, alt, format and weightString are copied from the source
                            // playlist, so the built playlist carries them over unchanged.
                            expander.ptr = playlist.ptr;
                            expander.alt = playlist.alt;
                            expander.format = playlist.format;
                            expander.weightString = playlist.weightString;
                            // The four arrays are passed to setTracks in this order: files,
                            // titles, descriptions, track types.
                            expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                //Check if expanding was cancelled:
                if ((expander != null) && (expander.isCancelled())) {
                    PlaylistStatus errorStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    updateStatus(errorStatus);
                    broadcastError(null, playlistID);

                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is recorded and the audio service is notified before the broadcast
                    // is sent, and the save, if requested, happens last.
                    updateStatus(PlaylistStatus.EXPANDED);
                    //Notify the audio service that the playlist was expanded:
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Expanded playlist broadcast:
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static before broadcasting, so a
                        // later ACTION_SAVE writes the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        internalAudioServiceBroadcastManager.sendBroadcast(expandIntent);
                    }

                    // On this path the status moves on from EXPANDED to SAVING and then to SAVED
                    // or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
                    updateStatus(errorStatus);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after it validates its input, or ERROR_SAVING if
                // the playlist or filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes straight to the IntentService default, with no cancel handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // This runs on the main thread right away, while the worker may still be busy with an
        // earlier job. The queued CANCEL intent later reaches onHandleIntent, which does nothing
        // with it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander still pending or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is used for broadcasts from this instance. The preference, written with a
     * synchronous commit, is what readStatus and the static helpers see.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call updateStatus before
        // broadcastError. Each caller in this class does so.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        internalAudioServiceBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        internalAudioServiceBroadcastManager.sendBroadcast(saveIntent);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        // This preferences name must stay the same as the one used in readStatus.
        SharedPreferences settings = getSharedPreferences("com.AlteZo.Radio181759.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
