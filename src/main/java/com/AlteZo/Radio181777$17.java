package com.AlteZo;

final class Radio181777$17
implements Runnable
{
    final Radio181777 activity;
    final AudioItem item;

    Radio181777$17(Radio181777 ctx, AudioItem item)
    {
        this.activity=ctx;
        this.item=item;
    }

    /**
     * Shows only the item's own title and description. Every other field is cleared and all fields
     * are filled before prepareTrackInfoDialog, so earlier values never appear.
     */
    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.trackInfoTitle=item.title;
        this.activity.trackInfoArtist="";
        this.activity.trackInfoAlbum="";
        this.activity.trackInfoYear="";
        this.activity.trackInfoShoutcast="";
        this.activity.trackInfoDescription=item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo=true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
