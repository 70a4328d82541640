/*
 * Shows dialog 2 for one audio item without any lookup data. It removes dialog 3, resets the
 * fields and fills in only the item's title and description.
 */
package com.AlteZo;

final class Radio181768$17 implements Runnable {
    final Radio181768 radio;
    final AudioItem item;

    Radio181768$17(Radio181768 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio181768.clearTrackInfo(this.radio);
        // Unlike the TrackInfoListener callback, this prepares the dialog before the fields are
        // set.
        Radio181768.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio181768.refreshTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
