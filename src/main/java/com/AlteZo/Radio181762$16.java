/*
 * Fills the owner's track-info fields when info arrives, then shows dialog 2 after removing dialog
 * 3 and calling the owner's helpers. Title and description always come from the AudioItem. Artist,
 * album and year come from the TrackInfo, or are set empty when it is null. The Shoutcast field is
 * always cleared.
 */
package com.AlteZo;

final class Radio181762$16
    implements TrackInfoListener {

    Radio181762$16(Radio181762 radio181762, AudioItem audioitem) {
        owner = radio181762;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Radio181762.access$5200(owner);
        owner.trackInfoTitle = track.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Radio181762.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio181762.access$5400(owner);
        owner.showDialog(2);
    }

    private final Radio181762 owner;
    private final AudioItem track;
}
