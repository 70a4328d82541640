/*
 * Fills the activity's track-info fields for one audio item once a TrackInfo lookup finishes. It
 * first removes dialog 3, then refreshes the fields and shows dialog 2.
 */
package com.AlteZo;

final class Radio181768$16 implements TrackInfoListener {
    final Radio181768 radio;
    final AudioItem item;

    Radio181768$16(Radio181768 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio181768.clearTrackInfo(this.radio);
        // A null result still shows the dialog, with the item's title and an empty artist, album
        // and year.
        if(info != null) {
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // The Shoutcast text is always cleared, and the description always comes from the item,
        // whatever the lookup returned.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio181768.refreshTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        Radio181768.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
