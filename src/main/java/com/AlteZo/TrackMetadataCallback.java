/*
 * Shows a received TrackInfo result: artist, album and year come from the result, while title and
 * description always come from the item. It calls clearTrackInfoTask first and clearTrackInfoItem
 * only after the fields are set, then shows dialog 2.
 */
package com.AlteZo;

final class TrackMetadataCallback
	implements TrackInfoListener
{		
	final Radio181755 radio;
	final AudioItem item;
	TrackMetadataCallback(Radio181755 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	} // End constructor
	
	// Implement TrackInfoListener
	@Override
	public final void onTrackInfo(final com.AlteZo.TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio181755.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// A null result gets the same blank artist, album and year as the error runnable.
		if (null != trackInfo) {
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
		// The fields above must be set before showDialog, which uses them.
		Radio181755.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;	
		Radio181755.clearTrackInfoItem(radio);
		radio.showDialog(2);
		
	} // End TrackInfoListener.onTrackInfo method

} // TrackMetadataCallback

