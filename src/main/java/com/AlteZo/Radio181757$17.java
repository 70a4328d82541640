package com.AlteZo;

/**
 * Shows track info using only the item's title and description, with every other field blank.
 */
final class Radio181757$17 implements Runnable {

    final Radio181757 outer;
    final AudioItem item;

    Radio181757$17(final Radio181757 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Listeners are notified after the clear but before the new fields are set.
        outer.notifyTrackInfoChanged();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
