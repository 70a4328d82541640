/*
 * Keeps an in-memory map of cached audio items for one cache file at a time, and keeps other maps
 * in a static registry keyed by filename. Download requests start a FileDownloader service. Local
 * broadcasts from FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater then
 * update item states and are re-sent under AudioCache actions. A count of active downloads holds a
 * foreground progress notification; when the count reaches zero, the map is saved if it changed
 * since the last confirmed save. Change and save timestamps decide that. The four receivers are
 * registered in onCreate and unregistered in onDestroy, so events are handled only between those
 * calls.
 */
package com.AlteZo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheBinding {
    /**
     * Number of downloads holding the foreground notification. Raised by
     * showForegroundNotification and by a DOWNLOADING event for a key not yet pending. Lowered
     * when a counted download finishes, is cancelled or fails. It is clamped at zero, and reaching
     * zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set by cacheListener on every item status change and after a merge load; isDirty compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Only set from saveStartTime, when AudioCacheSaverReceiver sees SAVED for the file in
     * saveFilename.
     */
    private long lastSaveTime;
    /**
     * Time the save in flight was started. Becomes lastSaveTime once that save is confirmed.
     */
    private long saveStartTime;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration depends on it being
     * set first.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * An empty string means no file is selected yet; setCurrentFile then merges the current
     * entries into the new file instead of saving them.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose save is in flight, or empty when none. saveCache will not start a
     * second save of the same name, and saver broadcasts for any other name are ignored.
     */
    private String saveFilename;
    /**
     * Name of the file whose normal (non-merge) load is in flight. loadFile skips a request for
     * this same name, and the loader's cancel, not-found and error events are acted on only for
     * this name.
     */
    private String loadFilename;

    /**
     * When non-null, cacheListener forwards each status change to it after broadcasting.
     */
    private StatusListener statusListener;

    /**
     * Keys with a download in flight. Created lazily by markPending and reset to null whenever a
     * removal leaves it empty, so null and empty mean the same.
     */
    private Set<String> pendingFiles;

    /**
     * Handles the result of a save started by saveCache. SAVED, CANCELLED and ERROR all act only
     * when the filename matches saveFilename; each then clears saveFilename and loads
     * queuedFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;

            if ("com.AlteZo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");

                if (filename != null && filename.equals(saveFilename)) {
                    // The start time is used rather than the current time, so a change made while
                    // the save was running leaves lastChangeTime later and isDirty still true.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.AlteZo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.AlteZo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    saveFilename = "";

                    // A queued load waits until the save in flight has finished. loadFile already
                    // clears queuedFilename when it starts that same name; the next line clears it
                    // in every case.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.AlteZo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");

                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.AlteZo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");

                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra. A merge
     * load, requested by loadAndMerge, folds another file's map into the active cache and then
     * removes that file. A normal load completes a switch to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;

            if ("com.AlteZo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.AlteZo.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        // For a merge, the other file's map must already be in the static
                        // registry; if getCache finds nothing, the event is dropped without a
                        // broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            final AudioCacheMap mergeCache = getCache(filename);

                            if (mergeCache != null) {
                                final File deleteFile;
                                String deleteFilePath;

                                if (mergeCache != null) {
                                    mergeCache.fileDeleteListener = deleteCallback;
                                    mergeCache.statusListener = cacheListener;

                                    // Merging is skipped when both names resolve to the same map
                                    // object, so a map is never merged into itself.
                                    if (mergeCache != cache && cache != null) {
                                        mergeCache.mergeFrom(cache);
                                    }

                                    // The merged map becomes the active cache and is registered
                                    // under the current file's name, so later saves write it to
                                    // the current file.
                                    cache = mergeCache;
                                    registerCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs asynchronously and its result
                                // is ignored.
                                deleteFile = getFileStreamPath(filename);
                                deleteFilePath = deleteFile.getAbsolutePath();

                                final AsyncFileDeleter.DeleteResultListener deleteResultListener =
                                        new AsyncFileDeleter.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                };

                                if (deleteFile.exists()) {
                                    new AsyncFileDeleter(deleteResultListener).execute(deleteFilePath);
                                }

                                // Recording the file as not found makes loadAndMerge skip it from
                                // now on, and removing its registry entry drops the old name.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Moving lastChangeTime forward makes isDirty true, so the next
                                // saveIfChanged writes the merged result.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load is applied only if its file is still the current one; a
                        // load that finishes after the user switched away is ignored.
                        // switchToFile(filename, true) adopts the registered map and merges the
                        // current entries into it.
                        if (filename.equals(currentFilename)) {
                            switchToFile(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadFilename is cleared only after switchToFile. While it still
                            // names this file, the loadFile call inside switchToFile (when no map
                            // is registered) is skipped instead of requesting the same file again.
                            loadFilename = "";
                        }
                    }
                }
            } else if ("com.AlteZo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");

                // Only the load in flight reports cancellation; stale events for other names are
                // dropped.
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            } else if ("com.AlteZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.AlteZo.extra.MERGE_AND_DELETE", false);

                // A missing file in a merge load is only remembered in preferences; no error is
                // broadcast. A missing file in a normal load is reported as a generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            } else if ("com.AlteZo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.AlteZo.extra.MERGE_AND_DELETE", false);

                // Loader errors for merge loads are dropped; for normal loads only the load in
                // flight reports an error.
                if (!merge) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a file other than the current one. SAVED fires the autoplay intent and
     * re-broadcasts DOWNLOADED. All three outcomes release the pending mark and the download
     * count, but only for a key that is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key, path;
            boolean autoplay;

            if ("com.AlteZo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.AlteZo.extra.KEY");

                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.AlteZo.extra.PATH");

                    autoplay = intent.getBooleanExtra("com.AlteZo.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // PendingIntent.send throws CanceledException when the target intent was
                        // cancelled; that case is ignored and processing continues.
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.AlteZo.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cee) {
                                // ignore
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        // This is the same release sequence as releaseDownloadCount: clamp at
                        // zero, save the active cache if it is dirty, then drop the foreground
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // A key not pending in this instance is still announced as downloaded, but
                        // the count is left alone because it was never raised for it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.AlteZo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.AlteZo.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);

                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.AlteZo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.AlteZo.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);

                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied only when its AUDIO_CACHE_FILENAME names
     * the current file, or when the active cache already holds the key. The receiver updates item
     * states, re-broadcasts under AudioCache actions, and keeps activeDownloads and pendingFiles
     * in step. It updates the progress notification and hands results for other files to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.AlteZo.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the file that was current when they were requested, so a
            // result arriving after a switch can be told apart.
            boolean currentFileMatch = filename != null && filename.equals(currentFilename);
            String key, path;

            if ("com.AlteZo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.AlteZo.extra.FROM_URI");

                // A DOWNLOADING event may come for a download started elsewhere. The key is
                // counted only the first time it is seen, so a repeated DOWNLOADING event, or one
                // for a key that download() already marked, does not raise the count twice.
                if (key != null && key.length() > 0 && (currentFileMatch || cache.isCached(key))) {
                    path = intent.getStringExtra("com.AlteZo.extra.TO_PATH");
                    cache.setState(key, CacheItem.State.DOWNLOADING);
                    // Marks the key as pending even if download() was not called from this
                    // instance, and counts it if it was not counted yet.
                    if (!isPending(key)) {
                        activeDownloads++;
                    }
                    markPending(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.AlteZo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.AlteZo.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.AlteZo.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.AlteZo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.AlteZo.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // The active map is updated only when it owns the key; the hand-off below
                    // covers maps of other files.
                    if (currentFileMatch || cache.isCached(key)) {
                        path = intent.getStringExtra("com.AlteZo.extra.TO_PATH");
                        cache.setSaved(key, true);
                        cache.setState(key, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.AlteZo.extra.AUTOPLAY", false);
                        boolean isPending = false;

                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.AlteZo.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cee) {
                                    // ignore
                                }
                            }
                        }

                        // A download for the current file counts as pending.

                        if (currentFileMatch || isPending(key)) {
                            isPending = true;
                        }

                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Only counted downloads lower activeDownloads. For example, with a count
                        // of 1 and a pending key, the count drops to 0, the cache is saved if
                        // dirty and the notification is removed.
                        if (isPending) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Use an AudioCacheUpdater service to update the cache map for the
                    // target file, which may not be the same as the current file.

                    if (!currentFileMatch) {
                        String fromUri = intent.getStringExtra("com.AlteZo.extra.FROM_URI");
                        String toPath = intent.getStringExtra("com.AlteZo.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent cacheIntent = new Intent("com.AlteZo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                cacheIntent.putExtras(intent.getExtras());
                            }
                            cacheIntent.putExtra("com.AlteZo.extra.AUDIO_CACHE_FILENAME", filename);
                            cacheIntent.putExtra("com.AlteZo.extra.KEY", fromUri);
                            cacheIntent.putExtra("com.AlteZo.extra.PATH", toPath);

                            // startForegroundService is used because this may start the updater
                            // while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }
            } else if ("com.AlteZo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.AlteZo.extra.FROM_URI");

                if (key != null && key.length() > 0 && (currentFileMatch || cache.isCached(key))) {
                    long progress = intent.getLongExtra("com.AlteZo.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.AlteZo.extra.TOTAL_BYTES", 0);

                    path = intent.getStringExtra("com.AlteZo.extra.TO_PATH");

                    if (path == null) {
                        path = "";
                    } else {
                        // Only the last path component is shown in the notification; for example
                        // "/files/audio/a.mp3" becomes "a.mp3". A path with no separator is shown
                        // whole.
                        int index = path.lastIndexOf('/');

                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            path = path.substring(index + 1);
                        }
                    }

                    // Byte counts are cast to int for setProgress. When TOTAL_BYTES is missing,
                    // total and progress default to 0, and setProgress(0, 0, false) shows no bar.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.AlteZo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.AlteZo.extra.FROM_URI");

                if (key != null && key.length() > 0 && (currentFileMatch || cache.isCached(key))) {
                    // The item is marked CANCELLED whenever the map owns it, but the count is
                    // released only for a current-file download or a pending key.
                    cache.setState(key, CacheItem.State.CANCELLED);

                    if (currentFileMatch || isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {

                                pendingFiles = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.AlteZo.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.AlteZo.extra.FROM_URI");

                if (key != null && key.length() > 0 && (currentFileMatch || cache.isCached(key))) {
                    cache.setState(key, CacheItem.State.ERROR);

                    String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");

                    // A non-empty downloader message is passed on in the FILE extra; otherwise
                    // broadcastError sends an empty FILE value.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.AlteZo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.AlteZo.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (currentFileMatch || isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);

                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every call raises activeDownloads by one, so it must be matched by exactly one release.
     * download() calls it before its checks and calls releaseDownloadCount on each early exit.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, and an empty or null filename is ignored. Because the registry
     * is static, its entries belong to the class and outlive any one service instance in the same
     * process.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }

        return result;
    }

    /**
     * Stores "notfound_" plus the filename as true in the private "AudioCacheService" preferences.
     * For "a.cache" the key is "notfound_a.cache". loadAndMerge reads the same key; apply() writes
     * to disk asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under its filename before AudioCacheSaver is started with only that
     * filename. saveFilename and saveStartTime are set before the start, so a fast result
     * broadcast is matched correctly.
     */
    private void saveCache(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(saveFilename)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, cacheMap);

                saveIntent.putExtra("com.AlteZo.extra.FILENAME", filename);
                saveFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered map for the file, a fresh map is created, optionally filled from the
     * current one, registered, and a load from storage is requested; the loader's LOADED event
     * finishes the switch later. With a registered map, that map is rewired to this service's
     * listeners and adopted directly. currentFilename is updated last in both cases.
     */
    private void switchToFile(final String filename, final boolean mergeCurrentCache) {
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            final AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cache.statusListener = cacheListener;

            if (mergeCurrentCache && oldCache != null) {
                cache.mergeFrom(oldCache);
            }

            // Only register the new cache if one doesn't already exist.

            registerCache(filename, cache);
            // The load result comes back asynchronously; by then currentFilename is this file, so
            // the LOADED handler accepts it.
            loadFile(filename);
        } else {
            newCache.fileDeleteListener = deleteCallback;
            newCache.statusListener = cacheListener;

            if (mergeCurrentCache && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }

            cache = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Saves only the current map and only when isDirty; otherwise nothing is started.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            final long now = System.currentTimeMillis();
            saveCache(currentFilename, cache);
        }
    }

    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
            intent.setAction("com.AlteZo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteZo.extra.FROM_URI", fromUri);
        intent.putExtra("com.AlteZo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when a change is strictly newer than the last confirmed save; with both at 5000,
     * nothing is saved.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * One builder is created lazily and shared. Callers overwrite its content text and progress
     * before each build. Its channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveFile(final String filename) {
        saveCache(filename, cache);
    }

    /**
     * Releases one count from download(). When the count reaches zero, the active cache is saved
     * if dirty and the foreground notification is removed.
     */
    private void releaseDownloadCount() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * ArraySet ignores duplicates, so marking a key twice leaves one entry; the count is kept
     * separately in activeDownloads.
     */
    private void markPending(String key) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<String>();
        }

        pendingFiles.add(key);
    }

    /**
     * File to load once the save in flight finishes; empty means none. The saver receiver loads it
     * and then clears it.
     */
    private String queuedFilename = "";

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading. Results
     * arrive through AudioCacheLoaderReceiver, which clears loadFilename for normal loads.
     */
    void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.AlteZo.extra.FILENAME", filename);
            loadFilename = filename;
            startService(loadIntent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Given to every map this service creates or adopts; reports each file deletion as DELETED or
     * as an error carrying a message.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String key, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(key, toPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Active map for currentFilename. Replaced on file switches and merges, and set to null in
     * onDestroy, which is why public accessors check it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * Filename to map registry, created on the first registerCache call; getCache returns null
     * before then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Installed on each active map. Every status change moves lastChangeTime forward so isDirty
     * becomes true, broadcasts STATUS_CHANGE with the state's name and the key, and then notifies
     * statusListener.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.AlteZo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.AlteZo.extra.STATUS", state.name());
            intent.putExtra("com.AlteZo.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * These setters only delegate to the active map and do nothing when it is null.
     */
    public void setProgress2(final String url, final int percent) {
        if (cache != null) {
            cache.setProgress(url, percent);
        }
    }

    public void setProgressAndState(final String url, final int percent, CacheItem.State state) {
        if (cache != null) {
            cache.setProgressAndState(url, percent, state);
        }
    }

    public void setItemState(String url, CacheItem.State state) {
        if (cache != null) {
            cache.setState(url, state);
        }
    }

    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.AlteZo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteZo.extra.FROM_URI", from);
        intent.putExtra("com.AlteZo.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }


    public void setItemSaved(String url, boolean flag) {
        if (cache != null) {
            cache.setSaved(url, flag);
        }
    }

    /**
     * Returns true when the key is already pending, when a non-strict request finds the file
     * already on disk, or when a download was started. Returns false for an empty URI, a missing
     * cache, or no network. A notification is shown first, and each path that does not start a
     * download releases its count again.
     */
    public boolean download(
            String fromUri,
            final boolean strict,
            final boolean autoplay,
            final PendingIntent autoplayIntent) {
        // A second request for a pending key returns without showing a notification or raising the
        // count.
        if (isPending(fromUri)) {
            return true;
        }

        // Show a progress notification. The notification will be updated when
        // broadcasts from the FileDownloader instance are received.

        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        showForegroundNotification(notification);

        // No point in allowing the request if the data is already in the cache.

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // If not in strict mode, don't bother starting the service if the path to the
            // cached file is valid.

            if (!strict && cache.isDownloaded(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);

                // A DOWNLOADED entry is trusted only if its file still exists. Otherwise the
                // request goes on to download again.
                if (new File(filePath).exists()) {
                    cache.setState(fromUri, CacheItem.State.READY);
                    notifyAlreadyInCache(fromUri, filePath);
                    releaseDownloadCount();
                    return true;
                }
            }

            // Don't even try to start the service if there is no network

            if (NetworkState.isConnected()) {
                cache.setState(fromUri, CacheItem.State.QUEUED);

                final File cacheDirectory = new File(cache.getDirectory());
                // Creates the cache directory if it is missing; the result is not checked.
                cacheDirectory.mkdirs();

                String path;

                // The map records a temporary path for the item, while FileDownloader is given the
                // item's final file path as TO_PATH.
                path = cache.createTempPath(fromUri);
                cache.setTempPath(fromUri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.AlteZo.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.AlteZo.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file so results can be routed to the right map
                // even after a switch.
                downloadIntent.putExtra("com.AlteZo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.AlteZo.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.AlteZo.extra.OVERWRITE", false);

                // Downloads reported as text/html are to be refused by FileDownloader, so an HTML
                // page is not stored as audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.AlteZo.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(downloadIntent);

                // The key is marked pending only after the service start; FileDownloaderReceiver's
                // DOWNLOADING handler will then see it as already counted.
                markPending(fromUri);

                return true;
            }
        }

        releaseDownloadCount();
        return false;
    }

    public String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.AlteZo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteZo.extra.FROM_URI", from);
        intent.putExtra("com.AlteZo.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE extra marks an error that is not tied to a particular item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.AlteZo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteZo.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode, skipping names already
     * recorded as not found and the current file. The loader receiver then folds that file into
     * the active cache and deletes it. filename must not be null.
     */
    public void loadAndMerge(final String filename) {
        boolean fileNotFound = false;

        if (filename.length() > 0) {
            final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final String key = "notfound_" + filename;
                fileNotFound = preferences.getBoolean(key, false);
            }

            if (!fileNotFound) {
                if (!filename.equals(currentFilename)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.AlteZo.extra.FILENAME", filename);
                    loadIntent.putExtra("com.AlteZo.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.AlteZo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteZo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.AlteZo.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or the current file. When no file was current yet, the
     * existing entries are merged into the new file's map. Otherwise the current map is registered
     * and saved under its own name, and the switch happens without merging. With no cache, it
     * switches directly. filename must not be null.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                // Only need to save the current cache if it corresponds to
                // a file, i.e. the string precondition is met.

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }

                registerCache(currentFilename, cache);
                saveFile(currentFilename);
            }

            switchToFile(filename, false);
        }
    }

    /**
     * Null-safe for both the set and the key; a null key is never pending.
     */
    boolean isPending(String key) {
        return pendingFiles != null && key != null && pendingFiles.contains(key);
    }

    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel request only while the item is QUEUED or DOWNLOADING. The outcome comes back
     * as a FileDownloader CANCELLED event, which releases the count.
     */
    public void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.State state = cache.getState(url);

            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.AlteZo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.AlteZo.extra.FROM_URI", url);
                intent.putExtra("com.AlteZo.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.AlteZo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever a network is reported and the item is DOWNLOADED, even when its path
     * is empty or the deletion later fails. When the file is already gone, the item is reset to
     * READY right away without a DELETED broadcast. Otherwise the reset and broadcast wait for the
     * asynchronous delete.
     */
    public boolean deleteCacheFile(final String filename) {
        boolean result = false;

        if (cache != null && filename != null && filename.length() > 0 && NetworkState.isConnected()) {
            if (cache.isDownloaded(filename)) {
                final String filePath = cache.getFilePath(filename);

                if (filePath != null && filePath.length() > 0) {
                    final AsyncFileDeleter.DeleteResultListener deleteResultListener =
                            new AsyncFileDeleter.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setSaved(filename, false);
                                cache.setState(filename, CacheItem.State.READY);
                                broadcastDeleted(filename, filePath);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };
                    final File deleteFile = new File(filePath);

                    if (deleteFile.exists()) {
                        new AsyncFileDeleter(deleteResultListener).execute(filePath);
                    } else {
                        cache.setSaved(filename, false);
                        cache.setState(filename, CacheItem.State.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * With no active cache a default item is returned instead of null.
     */
    public CacheItem getCacheItem(String filename) {
        return (cache != null) ? cache.getItem(filename) : CacheItem.createDefault();
    }

    public boolean isCached(String url) {
        return (cache != null) && cache.isCached(url);
    }

    public boolean isDownloaded(String url) {
        return (cache != null) && cache.isDownloaded(url);
    }

    public String getFilePath(String url) {
        return (cache != null) ? cache.getFilePath(url) : "";
    }

    public String getTempPath(String url) {
        return (cache != null) ? cache.getTempPath(url) : "";
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.AlteZo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteZo.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.AlteZo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.AlteZo.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    // Override Service methods here

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service as an AudioCacheBinding.
        return new ServiceBinder<AudioCacheBinding>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, where a notification without one is not
        // shown. This one is low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Create the default cache if it was not explicitly set

        if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }

        // The listener is attached even to a map kept from the field initializer, so status
        // changes mark the cache dirty from the start.
        cache.statusListener = cacheListener;

        // Create and register event receiver for the FileDownloader events we care about

        if (downloaderReceiver == null) {
            // Only these five downloader actions with the default category reach
            // FileDownloaderReceiver; each sent intent adds CATEGORY_DEFAULT so it matches such
            // filters.
            IntentFilter filter = new IntentFilter("com.AlteZo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.AlteZo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.AlteZo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.AlteZo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.AlteZo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Create and register event receiver for AudioCacheSaver events.

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.AlteZo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.AlteZo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first saveCache for any name can proceed.
                saveFilename = "";
            }
        }

        // Create and register event receiver for AudioCacheLoader events

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.AlteZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.AlteZo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.AlteZo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadFile for any name can proceed.
                loadFilename = "";
            }
        }

        // Create and register event receiver for AudioCacheUpdater events

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.AlteZo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.AlteZo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so no broadcast can reach a cache that is
        // being torn down. The save still started by saveIfChanged reports to no receiver of this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached because the map may stay in the static registry after this
        // instance is gone.
        if (cache != null) {
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }

        cache = null;

        super.onDestroy();  // Always call the superclass
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();  // Always call the superclass
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the current file
     * when no name is given. The DOWNLOAD action's OVERWRITE extra becomes download()'s strict
     * flag. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.AlteZo.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.AlteZo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");

            // When both the extra and currentFilename are empty, saveFile receives an empty or
            // null name, and saveCache ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED the save happens only while isDirty; without it the save is
            // forced.
            boolean conditionalSave = intent.getBooleanExtra("com.AlteZo.extra.ONLY_IF_CHANGED", false);

            if (!conditionalSave || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.AlteZo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);
        } else if (action.equals("com.AlteZo.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.AlteZo.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.AlteZo.extra.FROM_URI");

            final boolean strict = intent.getBooleanExtra("com.AlteZo.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.AlteZo.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.AlteZo.extra.AUTOPLAY_INTENT");

            download(fromUri, strict, autoplay, autoplayIntent);
        } else if (action.equals("com.AlteZo.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.AlteZo.extra.FROM_URI");
            deleteCacheFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);  // Always call the superclass implementation
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if you  would like onRebind to get called on a subsequent bind.

        return true;
    }
}
