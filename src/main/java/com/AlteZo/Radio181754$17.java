/*
 * Shows the stored item's title and description with empty artist, album, year and shoutcast
 * fields, swapping dialog 3 for dialog 2. Here updateTrackUi runs right after the reset, before
 * the fields are filled or showingTrackInfo is set.
 */
package com.AlteZo;

final class Radio181754$17 implements Runnable {
	private final AudioItem item;

	private final Radio181754 radio;
	Radio181754$17(Radio181754 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio181754.resetTrackFields(radio);
		radio.updateTrackUi();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
