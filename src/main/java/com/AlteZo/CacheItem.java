package com.AlteZo;

/**
 * The audio cache's record of one track (keyed by its uri): its download or playback state,
 * whether a copy is kept for offline play (saved) and where.
 */
public class CacheItem {

    public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public State state = State.NONE;
    public boolean saved;
    /** The kept file, or null while none is kept. */
    public String path;
    /** The file a download is written to before it is complete. */
    public String tempPath;
    public int progress;

    public static CacheItem createDefault() {
        return new CacheItem();
    }
}
