/*
 * Fills the owner's track-info fields when a TrackInfo arrives for one AudioItem, then shows
 * dialog 2 after removing dialog 3. The title and description always come from the item, the rest
 * from the TrackInfo.
 */
package com.AlteZo;

final class Radio181776$16
    implements TrackInfoListener
{
    final Radio181776 owner;
    final AudioItem track;

    Radio181776$16(Radio181776 radio181776, AudioItem audioItem)
    {
        owner = radio181776;
        track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio181776.access$5200(owner);
        owner.trackInfoTitle = track.title;
        // A null TrackInfo blanks artist, album and year, so the dialog still opens.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Radio181776.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio181776.access$5400(owner);
        owner.showDialog(2);
    }
}
