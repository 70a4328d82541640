package com.AlteZo;

final class Radio181756$17 implements Runnable {

	final Radio181756 radio;
	final AudioItem item;
	
	Radio181756$17(final Radio181756 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Shows the item's title and description with blank artist, album, year and Shoutcast;
	 * the fields are set before prepareTrackInfoDialog.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
