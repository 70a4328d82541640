/*
 * Shows the same track-info dialog as the TrackInfoListener path, but with only the item's title
 * and description: artist, album, year and shoutcast are set to empty strings before dialog 3 is
 * replaced by dialog 2.
 */
package com.AlteZo;

final class Radio181780$17 implements Runnable {
    final Radio181780 radio;
    final AudioItem item;

    Radio181780$17(Radio181780 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio181780.access$5200(radio);
        Radio181780.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio181780.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
