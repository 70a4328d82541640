/*
 * Handles one intent at a time on an IntentService worker thread. It loads a fresh AudioCacheMap
 * of default capacity from the named private file, registers it, and reports the outcome as a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The map is registered only
 * after readFrom finishes, so a file whose read throws is never registered.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map from its file (FILENAME, in the app's private storage) and registers
 * it under that name with AudioCacheService before broadcasting LOADED. The MERGE_AND_DELETE
 * extra is handed back in every broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.AlteZo.extra.FILENAME");
        String result;
        // A missing or empty name gives ERROR without touching storage; the broadcast still
        // carries that null or empty filename.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    map.readFrom(in);
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // This is caught before IOException, its superclass, so a missing file gets its
                // own result instead of ERROR.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.AlteZo.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.AlteZo.extra.FILENAME", filename);
        broadcast.putExtra("com.AlteZo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.AlteZo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
