/*
 * Fills the radio object's track-info fields for one item from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.AlteZo;

final class Radio181773$16 implements TrackInfoListener {

    final AudioItem item;
    final Radio181773 radio;

    Radio181773$16(Radio181773 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio181773.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, so no values from an earlier
        // item remain; title and description always come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio181773.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio181773.access$5400(radio);
        radio.showDialog(2);
    }
}
