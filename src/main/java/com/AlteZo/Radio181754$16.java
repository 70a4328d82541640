/*
 * Fills the activity's track fields from the stored item and the arriving info, using empty
 * artist, album and year when info is null. It then closes dialog 3, refreshes the display and UI,
 * and opens dialog 2. Title and description always come from the item, and the shoutcast field is
 * always cleared.
 */
package com.AlteZo;

final class Radio181754$16 implements TrackInfoListener {
	private final AudioItem item;

	private final Radio181754 radio;
	Radio181754$16(Radio181754 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		Radio181754.resetTrackFields(radio);
		radio.trackTitle = item.title;
		if (info != null) {
			radio.trackArtist = info.artist; // artist
			radio.trackAlbum = info.album; // album
			radio.trackYear = info.year; // year
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";			
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackDisplay();
		radio.showingTrackInfo = true;
		radio.updateTrackUi();
		radio.showDialog(2);
	}
}
