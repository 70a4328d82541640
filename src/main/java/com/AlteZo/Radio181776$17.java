/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking the artist,
 * album, year and shoutcast fields, after removing dialog 3.
 */
package com.AlteZo;

final class Radio181776$17
    implements Runnable
{
    final Radio181776 owner;
    final AudioItem track;

    Radio181776$17(Radio181776 radio181776, AudioItem audioItem)
    {
        owner = radio181776;
        track = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio181776.access$5200(owner);
        // Unlike the TrackInfoListener in Radio181776$16, this calls access$5400 before the fields
        // are set and before access$5000.
        Radio181776.access$5400(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Radio181776.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
