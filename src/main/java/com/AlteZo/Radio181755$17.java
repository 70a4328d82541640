package com.AlteZo;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared to empty strings.
 */
final class Radio181755$17
	implements Runnable
{
	final Radio181755 radio;
	final AudioItem item;
	
	Radio181755$17(Radio181755 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	// Implement Runnable
	@Override
	public final void run() {	
		radio.removeDialog(3);
		radio.updateTrackInfoDialog();
		radio.updateAdapterStationSelectedPosition();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";	
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";	
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();	
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	} // End Runnable.run method

} // Radio181755$17
