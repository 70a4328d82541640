/*
 * Takes one track per intent, refuses a missing item or a live stream, and describes the track to
 * the media store as a ringtone, notification or alarm, never as music. openTrack picks the byte
 * source and copy writes it out, through a row the media store makes first on Android Q and later,
 * or into a public folder file that is then registered on older releases. The device default is
 * changed only after the input stream is closed and a media store row exists. Any failure along
 * the way ends in an ERROR broadcast instead of RINGTONE_SET.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track (AUDIO_ITEM) is copied into the media store's matching public
 * folder (from its kept copy, its asset under AUDIO_FOLDER, or its address) and set as the
 * default. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE; a live stream is refused.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Read only for asset tracks, where it is the folder inside the app's assets that holds the
     * file.
     */
    public static final String AUDIO_ITEM = "com.AlteZo.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.AlteZo.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.AlteZo.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.AlteZo.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.AlteZo.SetRingtoneService.ERROR";
    private static final String ERROR_MESSAGE = "com.AlteZo.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type extra means a ringtone; a value outside the three known types also falls
        // through to the ringtones folder below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // A null item gets the same live-stream message as a real live stream.
        if (item == null || item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(R.string.ringtone)));
            return;
        }
        // For example, TYPE_ALARM gives the alarms folder, and TYPE_ALL or any other value gives
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For a uri ending in "/music/My Song!.mp3", the last segment becomes "My_Song_.mp3". A
        // uri with no '/' is used whole, because lastIndexOf gives -1 and the substring starts at
        // 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The MIME type is fixed, whatever the track's real format.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For an unknown type, all three of these flags are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        try {
            Uri uri;
            InputStream in = openTrack(item, intent.getStringExtra(AUDIO_FOLDER));
            // The finally closes the track stream on success and on failure alike, which for a web
            // track also drops its connection.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file in the public folder; the app writes it.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("The media store did not take " + name);
                    }
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File folder = Environment.getExternalStoragePublicDirectory(directory);
                    File target = new File(folder, name);
                    // The mkdirs result is not checked; if the folder still does not exist,
                    // FileOutputStream throws an IOException that is caught below.
                    folder.mkdirs();
                    copy(in, new FileOutputStream(target));
                    // The row's data path is set after the file is written, so the insert points
                    // at a complete file.
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                    if (uri == null) {
                        throw new IOException("The media store did not take " + target);
                    }
                }
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendError(getString(R.string.unable_to_set_ringtone, item.title));
            return;
        }
        Intent done = new Intent(RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * The track's bytes: its kept copy, its asset, or its address.
     */
    private InputStream openTrack(AudioItem item, String assetFolder) throws IOException {
        // A kept copy is used only when the item is downloadable and the file is really there.
        // Otherwise an asset is read, and any other item is fetched from its address.
        File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(item.uri));
        if (item.isDownloadable() && kept.isFile()) {
            return new FileInputStream(kept);
        }
        if (item.isAsset()) {
            // With folder "sounds" and uri "bell.mp3", the asset read is "sounds/bell.mp3"; a null
            // or empty folder reads the uri alone.
            return getAssets().open(assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + item.uri : item.uri);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        // Closing this wrapper also disconnects, so the caller's single close frees both the
        // stream and the connection.
        return new FilterInputStream(connection.getInputStream()) {
            @Override
            public void close() throws IOException {
                super.close();
                connection.disconnect();
            }
        };
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null, which is turned into an IOException here so the
        // caller's error path handles it.
        if (out == null) {
            throw new IOException("No file to write");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only the output is closed here; the input stream stays owned by the caller.
            out.close();
        }
    }

    private void sendError(String message) {
        Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
