package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService handles one intent at a time on a worker thread, while onStartCommand runs on
 * the main thread. That is why cancel requests are checked there, while a download is running.
 */
public class FileDownloader extends IntentService {

    /*
     * Fields
     */

    volatile ProgressReporter progressReporter;  // written by the worker, read in onStartCommand
    LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because the worker thread writes them and the main thread reads them in
     * onStartCommand.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;  // optional
    private volatile boolean cancelBroadcastSent;  // set on the main thread, read by the worker

    /*
     * Setup and Teardown
     */

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /*
     * Methods
     */

    private File downloadTo(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite,
            Intent intent)
    {

        // Validate parameters.
        if (fromUri == null) return null;
        // A null URI or path returns null without any broadcast.
        if (toPath == null) return null;

        // Set default result.
        File result = null;

        // Create a reference to the destination file or folder.
        File toFile = new File(toPath);

        // Check for a folder destination.
        if (toFile.isDirectory()) {

            // Guess the filename.
            String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFileName != null) {
                toFile = new File(toFile, guessedFileName);
            }
            else {
                // This throw comes before the try block, so it is not turned into an ERROR
                // broadcast and propagates out of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        /*
         * At this point, we have a reference to a destination file. But should we
         * proceed with the download? Check for an existing file and return it.
         */

        // Check for existing file.
        if (!overwrite && toFile.exists()) {

            // Existing file; return it.
            return toFile;
        }

        /*
         * At this point, we are ready to download.  We will wrap things in a
         * finally block in order to ensure that we clean up any resources.
         */

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().
                getSystemService(Context.WIFI_SERVICE)).
                createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {

            // Attempt to set reference counting of wifi lock to false (relax).
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // Continue without the lock if it cannot be acquired.
                    e.printStackTrace();
                }
            }

            /*
             * Send the initial progress broadcast.
             */
            String toPathString = toFile.getAbsolutePath();
            Intent initialBroadcast = new Intent();
            // Listeners get DOWNLOADING before any connection opens. It carries the caller's
            // extras plus the source URI and the resolved absolute path.
            initialBroadcast.setAction("com.AlteZo.FileDownloader.broadcast.DOWNLOADING");
            initialBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) initialBroadcast.putExtras(intent.getExtras());
            initialBroadcast.
                    putExtra("com.AlteZo.extra.FROM_URI",
                            fromUri).
                    putExtra("com.AlteZo.extra.TO_PATH",
                            toPathString);
            broadcastManager.sendBroadcast(initialBroadcast);

            // Create a listener that updates progress.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            ProgressReporter reporter = progressReporter;

            // Let HttpDownloader do the downloading work.
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null,
                    30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so a rejected content type ends in
                    // the catch below as an ERROR broadcast with a null result.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, toFile, reporter);
            }
            result = toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            // Errors are reported only by broadcast, and the method returns null.
            broadcastError(fromUri, e.getMessage(), intent);  // do not re-throw
        }
        finally {
            // The lock is released on every path, including exceptions. isHeld covers the case
            // where acquire failed.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        // Return the result.
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {

        // Create new intent.
        Intent newIntent = new Intent();

        // Add action and category.
        newIntent.setAction("com.AlteZo.FileDownloader.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras from original intent.
        if (intent != null) newIntent.putExtras(intent.getExtras());

        // Add other extras.
        newIntent.putExtra("com.AlteZo.extra.FROM_URI",
                fromUri);

        // Broadcast intent.
        broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {

        // Create new intent.
        Intent newIntent = new Intent();

        // Add action and category.
        newIntent.setAction("com.AlteZo.FileDownloader.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras from original intent.
        if (intent != null) newIntent.putExtras(intent.getExtras());

        // Add other extras.
        newIntent.putExtra("com.AlteZo.extra.FROM_URI",
                fromUri).
                putExtra("com.AlteZo.extra.ERROR_MESSAGE",
                        message);

        // Broadcast intent.
        broadcastManager.sendBroadcast(newIntent);
    }

    @Override
    public void onCreate() {

        // Initialize variables on the main thread.
        super.onCreate();
        // onCreate runs before any start command, so broadcastManager is set before every
        // broadcast below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the reporter, so no further PROGRESS broadcasts go out during
        // teardown.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Extract extras from intent.
        fromUri = intent.getStringExtra(
                "com.AlteZo.extra.FROM_URI");
        // 0 means no timestamp, which disables the age check on cancel.
        timestamp = intent.getLongExtra(
                "com.AlteZo.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra(
                "com.AlteZo.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(
                "com.AlteZo.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypesList = intent.getStringArrayListExtra(
                "com.AlteZo.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra(
                "com.AlteZo.extra.OVERWRITE", true);

        // Validate parameters.
        if (fromUri == null ||
                toPath == null) {
            // A missing URI or path gets an ERROR broadcast, and the URI extra in it may be null.
            broadcastError(fromUri,
                    getString(R.string.error_invalid_parameters),
                    intent);
            return;
        }

        // Download file.
        File resultFile = downloadTo(fromUri, toPath, acceptHeader,
                unacceptableMimeTypesList, overwrite, intent);

        /*
         * Broadcast
         */

        // Broadcast cancelled intent.
        if (cancelled) {
            // Cancellation wins over success, so a file that finished after a cancel is still
            // reported as CANCELLED, not DOWNLOADED.
            if (!cancelBroadcastSent) broadcastCancelled(fromUri, intent);
        }

        // Broadcast downloaded intent.
        else if (resultFile != null) {

            // Extract extras.
            String fromUri = this.fromUri;
            String toFilePath = resultFile.getAbsolutePath();

            // Create new intent.
            Intent newIntent = new Intent();

            // Add action and category.
            newIntent.setAction("com.AlteZo.FileDownloader.broadcast.DOWNLOADED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Add extras from original intent.
            if (intent != null) newIntent.putExtras(intent.getExtras());

            // Add other extras.
            newIntent.putExtra("com.AlteZo.extra.FROM_URI",
                    fromUri).
                    putExtra("com.AlteZo.extra.TO_PATH",
                            toFilePath);

            // Broadcast intent.
            broadcastManager.sendBroadcast(newIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check for cancel intent.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // A cancel with no URI stops any download, and an empty URI never matches.
                // Otherwise the URI must equal the one now downloading.
                if (action.equals("com.AlteZo.FileDownloader.action.CANCEL")) {

                    // Extract extras.
                    String cancelUri = intent.getStringExtra(
                            "com.AlteZo.extra.FROM_URI");
                    long timestamp = intent.getLongExtra(
                            "com.AlteZo.extra.TIMESTAMP", 0);

                    // Validate timestamp.
                    boolean validTimestamp = true;  // optimistic
                    // A cancel older than the running download is ignored, and a 0 on either side
                    // skips this check. With a current timestamp of 1000, a cancel stamped 900 is
                    // ignored, while 1000 or 1200 is accepted.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) validTimestamp = false;

                    // Validate request.
                    if (cancelUri == null ||
                            (cancelUri.length() > 0 &&
                            cancelUri.equals(fromUri) &&
                            validTimestamp))
                    {

                        // Cancel download at this URI.
                        cancelBroadcastSent = true;
                        cancelled = true;
                        // Flagging the reporter as well stops further PROGRESS broadcasts and
                        // makes onProgress return true.
                        if (progressReporter != null) progressReporter.cancelled = true;

                        // Broadcast cancelled intent.
                        broadcastCancelled(fromUri, intent);

                        // Destroy service.
                        stopSelf();
                    }
                }
            }
        }

        // Call super method.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Classes
     */

    final class ProgressReporter implements
            HttpDownloader.DownloadListener
    {

        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Chunks are 5% of the total but at least 2 MiB. For example, 100 MiB gives 5 MiB, 10
            // MiB gives 2 MiB, and a total of 0 also gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.AlteZo.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra("com.AlteZo.extra.FROM_URI",
                        fromUri).
                        putExtra("com.AlteZo.extra.PROGRESS_BYTES",
                                progressBytes).
                        putExtra("com.AlteZo.extra.TOTAL_BYTES",
                                totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            // Returns the cancel flag to the downloader. Once the flag is set, no PROGRESS
            // broadcast is sent.
            return cancelled;
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

}
