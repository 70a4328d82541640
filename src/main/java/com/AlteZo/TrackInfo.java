package com.AlteZo;

/**
 * The ID3 tags of a track. A field is null when the tags lack it.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
