package com.AlteZo;

/**
 * What a client reaches through the binder of the audio cache: AudioCacheService implements it.
 */
public interface AudioCacheBinding {
}
