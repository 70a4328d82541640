package com.AlteZo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track (AUDIO_ITEM) is copied to the matching public folder (from
 * its kept copy, its asset under AUDIO_FOLDER, or its address), added to the media store and set
 * as the default. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE; a live stream is refused.
 */
public class SetRingtoneService extends IntentService {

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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(R.string.ringtone)));
            return;
        }
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File target = new File(folder, name);
        try {
            folder.mkdirs();
            copyTrack(item, intent.getStringExtra(AUDIO_FOLDER), target);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + target);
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

    private void copyTrack(AudioItem item, String assetFolder, File target) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(item.uri));
        if (item.isDownloadable() && kept.isFile()) {
            in = new FileInputStream(kept);
        } else if (item.isAsset()) {
            in = getAssets().open(assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(String message) {
        Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
