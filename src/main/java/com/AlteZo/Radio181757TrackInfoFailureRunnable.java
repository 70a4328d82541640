/*
 * A Runnable for the failure path that closes dialog 3 and clears the pending task and item. It
 * then fills the outer track-info fields from the item alone, leaving artist, album, year and
 * shoutcast text empty, and shows dialog 2.
 */
package com.AlteZo;

final class Radio181757TrackInfoFailureRunnable implements Runnable {

    final Radio181757 outer;
    final AudioItem item;

    Radio181757TrackInfoFailureRunnable(final Radio181757 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // The item is let go after the task but before the new fields are set.
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
