package com.AlteZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, kept at PATH) in the cache map of another cache file
 * (AUDIO_CACHE_FILENAME) than the one AudioCacheService has open: the registered map, else the
 * one in the file, else a new one; the map is written back to its file. The SAVED, or ERROR,
 * broadcast carries the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.AlteZo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.showNotification(this);
        String filename = intent.getStringExtra("com.AlteZo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.AlteZo.extra.KEY");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    try {
                        DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                        try {
                            map.readFrom(in);
                        } finally {
                            in.close();
                        }
                    } catch (FileNotFoundException e) {
                        // A new cache file.
                    }
                }
                map.setSaved(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.write(this, map, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.AlteZo.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
