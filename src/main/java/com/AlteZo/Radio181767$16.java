/*
 * Fills the Radio181767 track-info fields from the held AudioItem and a received TrackInfo,
 * refreshes the views, and replaces progress dialog 3 with track info dialog 2.
 */
package com.AlteZo;

final class Radio181767$16 implements TrackInfoListener {
    final Radio181767 radio;
    final AudioItem item;

    Radio181767$16(final Radio181767 aRadio, final AudioItem aItem) {
    	radio = aRadio;
    	item = aItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo aTrackInfo) {
    	radio.removeDialog(3);// progress dialog
    	Radio181767.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (null != aTrackInfo) {
        	radio.trackInfoArtist = aTrackInfo.artist;
        	radio.trackInfoAlbum = aTrackInfo.album;
        	radio.trackInfoYear = aTrackInfo.year;
        }
        else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio181767.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Here the state is cleared after the fields are filled and the views refreshed.
        Radio181767.clearTrackInfoState(radio);
        radio.showDialog(2);// track info dialog
    }
}
