/*
 * When track info arrives, fills the activity's track-info fields for one item and shows dialog 2.
 */
package com.AlteZo;

final class Radio181778$16 implements TrackInfoListener {
	final /* synthetic */ Radio181778 radio;
	final /* synthetic */ AudioItem item;
	
	Radio181778$16(Radio181778 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3); // Remove the progress dialog, if any.
		radio.unregisterTrackInfoTask();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The show callback fires before showingTrackInfo is set and the dialog opens.
		radio.callCallbackOnShow();
		radio.showingTrackInfo = true;
		radio.setCurrentItemRow();
		radio.showDialog(2);
	}
}
