/*
 * Handles a finished track-info lookup by closing dialog 3, cancelling the pending request,
 * filling the activity's track-info fields and showing dialog 2. A null result leaves artist,
 * album and year empty. The title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
package com.AlteZo;

final class Radio181777$16
implements TrackInfoListener
{
    final Radio181777 activity;
    final AudioItem item;

    Radio181777$16(Radio181777 ctx, AudioItem item)
    {
        this.activity=ctx;
        this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.trackInfoTitle=item.title;
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist=trackInfo.artist;
            this.activity.trackInfoAlbum=trackInfo.album;
            this.activity.trackInfoYear=trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist="";
            this.activity.trackInfoAlbum="";
            this.activity.trackInfoYear="";
        }
        this.activity.trackInfoShoutcast="";
        this.activity.trackInfoDescription=item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo=true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
