/*
 * Listener that fills Radio181758's track-info fields from a TrackInfo result and the item, then
 * opens dialog 2 after removing dialog 3.
 */
package com.AlteZo;

final class Radio181758$16 implements TrackInfoListener {
    Radio181758$16(Radio181758 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    final Radio181758 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio181758.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; title and description come from the item in
        // both cases, and the Shoutcast field is always blank.
        if (null != trackInfo) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are filled before applyTrackInfoToViews so the views show the new values, and
        // the flag is set before the playback state refresh.
        Radio181758.applyTrackInfoToViews(radio);
        radio.showingTrackInfo = true;
        Radio181758.refreshPlaybackState(radio);
        radio.showDialog(2);
    }
}
