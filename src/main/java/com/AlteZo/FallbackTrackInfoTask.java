/*
 * Runnable that closes dialog 3, stops the track listener and shows dialog 2 with the item's title
 * and description, leaving artist, album, year and Shoutcast fields empty.
 */
package com.AlteZo;

final class FallbackTrackInfoTask implements Runnable
{
	final Radio181761 radio;
	final AudioItem item;
	
	FallbackTrackInfoTask(Radio181761 R, AudioItem t)
	{
		radio = R;
		item = t;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		radio.cancelTrackListener();

		radio.prepareTrackInfoDialog();

		radio.trackTitle = item.title;

		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";

		radio.trackShoutcast = "";

		radio.trackDescription = item.description;

		radio.closeStreamInfo();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
