package com.AlteZo;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records, keyed by track uri, at most capacity of them: adding one more drops
 * the least recently used record and deletes its kept file (reported to fileDeleteListener).
 * Kept files live in the app's external files folder "audio_cache", named after their uri, so
 * the path of a track's file is known without its record. State changes are reported to
 * statusListener. Used from the main thread and from the cache services' worker threads.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onDeleteResult(String key, String toPath, boolean success);
    }

    /** A map for the file paths alone; the cache service replaces it with its own map. */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    public StatusListener statusListener;
    public FileDeleteListener fileDeleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
        this.capacity = capacity;
        this.fileDeleteListener = fileDeleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    /**
     * Adds the records of other that this map lacks; this map's own records win.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            if (!items.containsKey(entry.getKey())) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /**
     * The record of key, or a default record (not added) when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createDefault();
    }

    public synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True while a copy of the track is kept.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * The kept file of key: the cache folder, then a hash of the uri and its last part, e.g.
     * ".../audio_cache/5e0a2f1c_track1.mp3".
     */
    public String getFilePath(String key) {
        String name = key != null ? key : "";
        int slash = name.lastIndexOf('/');
        String last = name.substring(slash + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        last = last.replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + File.separator + Integer.toHexString(name.hashCode()) + "_" + last;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.tempPath != null ? item.tempPath : "";
    }

    public String createTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        itemFor(key).tempPath = path;
    }

    public String getDirectory() {
        File base = Environment.getExternalStorageDirectory();
        return new File(base, "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    public synchronized void setSaved(String key, boolean saved) {
        CacheItem item = itemFor(key);
        item.saved = saved;
        item.path = saved ? getFilePath(key) : null;
    }

    public void setState(String key, CacheItem.State state) {
        StatusListener listener;
        synchronized (this) {
            itemFor(key).state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int percent) {
        itemFor(key).progress = percent;
    }

    public void setProgressAndState(String key, int percent, CacheItem.State state) {
        setProgress(key, percent);
        setState(key, state);
    }

    /**
     * Records as key, state, saved flag, progress.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().state.name());
            out.writeBoolean(entry.getValue().saved);
            out.writeInt(entry.getValue().progress);
        }
    }

    public synchronized void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = CacheItem.createDefault();
            try {
                item.state = CacheItem.State.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.saved = in.readBoolean();
            item.path = item.saved ? getFilePath(key) : null;
            item.progress = in.readInt();
            put(key, item);
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createDefault();
            put(key, item);
        }
        return item;
    }

    /**
     * Over capacity, the least recently used record goes, and its kept file with it.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            if (entry.getValue().saved) {
                final String dropped = entry.getKey();
                final String path = getFilePath(dropped);
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        FileDeleteListener listener = fileDeleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(dropped, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
