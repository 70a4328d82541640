/*
 * Shows track info built only from the item's own title and description, with artist, album, year
 * and shoutcast text cleared to empty strings, before dialog 2 is shown. Unlike Radio181770$16, it
 * prepares the dialog before setting the fields.
 */
package com.AlteZo;

final class Radio181770$17 implements Runnable
{
	final Radio181770 activity;
	final AudioItem item;
	
	Radio181770$17(final Radio181770 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
		
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Radio181770.cancelTrackInfoRequest(this.activity);
		Radio181770.prepareTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio181770.applyTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
};
