/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and Shoutcast fields blank.
 */
package com.AlteZo;

final class Radio181758$17 implements Runnable {
    Radio181758$17(Radio181758 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    final Radio181758 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio181758.clearTrackInfo(radio);
        // Unlike the TrackInfo listener, the playback state is refreshed before the fields are
        // filled and the flag is set.
        Radio181758.refreshPlaybackState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio181758.applyTrackInfoToViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
