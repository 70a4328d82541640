/*
 * Fills the track-info fields of a Radio181780 from a TrackInfo lookup for one AudioItem, then
 * sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.AlteZo;

final class Radio181780$16 implements TrackInfoListener {
    final Radio181780 radio;
    final AudioItem item;

    Radio181780$16(Radio181780 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        Radio181780.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null track leaves artist, album and year as empty strings; title and description
        // always come from the item.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio181780.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio181780.access$5400(radio);
        radio.showDialog(2);
    }
}
