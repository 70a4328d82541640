/*
 * Fills the radio activity's track-info fields from the audio item alone, with artist, album, year
 * and shoutcast left blank. It then refreshes the views, marks the info as showing and swaps
 * dialog 3 for dialog 2.
 */
package com.AlteZo;

final class DefaultTrackInfoRunnable implements Runnable
{
	DefaultTrackInfoRunnable(Radio181763 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio181763 radio;
	final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
