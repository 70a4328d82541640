/*
 * Opens dialog 2 in place of dialog 3 with only the item's title and description, and leaves every
 * other track-info field empty.
 */
package com.AlteZo;

final class Radio181759$17 implements Runnable {
    final Radio181759 radio;
    final AudioItem item;
    
    Radio181759$17(Radio181759 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Here prepareTrackInfoState runs before the fields are filled, unlike the reply listener,
        // which calls it afterwards.
        radio.prepareTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
