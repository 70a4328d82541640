/*
 * Copies a track-info reply into the activity's fields, then replaces dialog 3 with dialog 2.
 */
package com.AlteZo;

final class Radio181759$16 implements TrackInfoListener {
    final Radio181759 radio;
    final AudioItem item;
    
    Radio181759$16(Radio181759 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo reply) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null reply still opens the dialog. Title and description come from the item, and
        // artist, album and year are left empty, as the shoutcast field always is.
        if (reply != null) {
            radio.trackInfoArtist = reply.artist;
            radio.trackInfoAlbum = reply.album;
            radio.trackInfoYear = reply.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoState();
        radio.showDialog(2);
    }
}
