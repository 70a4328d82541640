/*
 * Shows an item's title and description with artist, album, year and shoutcast blanked. It follows
 * the listener's sequence but clears the shoutcast thread before getShoutcast.
 */
package com.AlteZo;

final class Radio181766$17 implements Runnable {
    final Radio181766 radio;

    final AudioItem item;

    Radio181766$17(Radio181766 mainActivity, AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoThread();
        radio.clearShoutcastThread();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.getShoutcast();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
