/*
 * Closes the progress dialog and shows the track info dialog with only the held item's title and
 * description; the artist, album, year and shoutcast fields are set empty.
 */
package com.AlteZo;

final class Radio181767$17 implements java.lang.Runnable {
    final Radio181767 radio;
    final AudioItem item;

    Radio181767$17(final Radio181767 aRadio, final AudioItem aItem) {
    	radio = aRadio;
    	item = aItem;
    }

    @Override
    public final void run() {
    	radio.removeDialog(3);// progress dialog
    	Radio181767.resetTrackInfo(radio);
    	// Unlike Radio181767$16, the state is cleared before the fields are filled.
    	Radio181767.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio181767.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);// track info dialog
    }
}
