/*
 * Handles loaded track info for the stored AudioItem: it removes dialog 3, ends the loading state,
 * fills the trackInfo fields on the Radio181765 and shows dialog 2. Title and description always
 * come from the item and the shoutcast text is always cleared; artist, album and year come from
 * the result, or become empty strings when it is null.
 */
package com.AlteZo;

final class Radio181765$16 implements TrackInfoListener {
    final Radio181765 this$0;
    final AudioItem val$audioItem;

    Radio181765$16(Radio181765 radio181765, AudioItem audioitem) {
        this$0 = radio181765;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio181765.dismissLoadingState(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Radio181765.updateTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        Radio181765.refreshTrackInfoViews(this$0);
        this$0.showDialog(2);
    }
}
