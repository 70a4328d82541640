/*
 * Handles a track-info reply for one audio item: it removes dialog 3, cancels the pending request
 * and fills the activity's track-info fields, using empty strings when the reply is null. Title
 * and description always come from the item, and the shoutcast text is always cleared. It then
 * applies the fields, prepares the dialog and shows dialog 2.
 */
package com.AlteZo;

final class Radio181770$16 implements TrackInfoListener
{
	final Radio181770 activity;
	final AudioItem item;
	
	Radio181770$16(final Radio181770 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		Radio181770.cancelTrackInfoRequest(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio181770.applyTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		Radio181770.prepareTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
};
