/*
 * Listener that, when track info arrives, closes dialog 3, stops the track listener, fills the
 * radio's track fields from the item and the info, then shows dialog 2.
 */
package com.AlteZo;

final class TrackInfoReceiver implements TrackInfoListener
{
	final Radio181761 radio;
	final AudioItem item;
	
	TrackInfoReceiver(Radio181761 R, AudioItem t)
	{
		radio = R;
		item = t;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);

		radio.cancelTrackListener();

		radio.trackTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";

		radio.trackDescription = item.description;

		radio.closeStreamInfo();

		radio.showingTrackInfo = true;

		radio.prepareTrackInfoDialog();

		radio.showDialog(2);
	}

}
