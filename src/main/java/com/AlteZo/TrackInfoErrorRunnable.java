/*
 * Removes dialog 3 and calls clearTrackInfoTask and clearTrackInfoItem. It then fills the radio's
 * track info fields from the item alone, with artist, album, year and shoutcast left blank, resets
 * the scroll and shows dialog 2.
 */
package com.AlteZo;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Radio181755 radio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Radio181755 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	// Implement Runnable
	@Override
	public final void run() {	
		radio.removeDialog(3);
		Radio181755.clearTrackInfoTask(radio);
		Radio181755.clearTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";	
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";	
		radio.trackInfoDescription = item.description;
		Radio181755.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	} // End Runnable.run method

} // TrackInfoErrorRunnable

