/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast blanked, after clearing the progress dialog and the track-info task.
 */
package com.AlteZo;

final class Radio181778$17 implements Runnable {
	final /* synthetic */ AudioItem item;
	final /* synthetic */ Radio181778 radio;
	
	Radio181778$17(Radio181778 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3); // Remove the progress dialog, if any.
		radio.unregisterTrackInfoTask();
		radio.setCurrentItemRow();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.callCallbackOnShow();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
