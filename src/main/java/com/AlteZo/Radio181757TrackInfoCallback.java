/*
 * Takes the track-info result for one audio item and fills the outer activity's track-info fields,
 * then swaps dialog 3 for dialog 2. A null result leaves artist, album and year empty, while title
 * and description always come from the item. The pending task and the item are both cleared.
 */
package com.AlteZo;

final class Radio181757TrackInfoCallback implements TrackInfoListener {

    final Radio181757 outer;
    final AudioItem item;

    Radio181757TrackInfoCallback(final Radio181757 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The item is let go only after every field is set.
        outer.trackInfoItem = null;

        outer.showDialog(2);
    }
}
