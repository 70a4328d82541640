/*
 * Fills the track-info fields from the item and the looked-up TrackInfo, removes dialog 3, then
 * prepares and shows dialog 2.
 */
package com.AlteZo;

final class Radio181756$16 implements TrackInfoListener {

	final Radio181756 radio;
	final AudioItem item;
	
	Radio181756$16(final Radio181756 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year blank. The Shoutcast field is blank in
		// every case.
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
