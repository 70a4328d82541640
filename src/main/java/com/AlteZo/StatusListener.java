package com.AlteZo;

/**
 * Told each time an item of an audio cache map changes state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State state);
}
