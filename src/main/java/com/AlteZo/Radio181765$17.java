/*
 * Shows track info for the stored AudioItem without any looked-up details: after removing dialog 3
 * and the loading state, it sets the item's title and description with artist, album, year and
 * shoutcast text empty, then opens dialog 2.
 */
package com.AlteZo;

final class Radio181765$17 implements Runnable {
    final Radio181765 this$0;
    final AudioItem val$audioItem;

    Radio181765$17(Radio181765 radio181765, AudioItem audioitem) {
        this$0 = radio181765;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio181765.dismissLoadingState(this$0);
        Radio181765.refreshTrackInfoViews(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Radio181765.updateTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
