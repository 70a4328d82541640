/*
 * Shows fetched track info for one audio item. It removes dialog 3 and clears old info, fills
 * title and description from the item, and takes artist, album and year from the result, or blanks
 * them when it is null. It then refreshes the views and prepares the dialog after the fields are
 * set, before showing dialog 2.
 */
package com.AlteZo;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	TrackInfoLoadedListener(Radio181763 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio181763 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
