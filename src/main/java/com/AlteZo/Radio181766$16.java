/*
 * Handles a track-info lookup for one audio item. It closes dialog 3 and clears the lookup thread,
 * then fills the activity's track-info fields from the result, blanking artist, album and year
 * when the result is null. Finally it fetches shoutcast data and shows dialog 2.
 */
package com.AlteZo;

final class Radio181766$16 implements TrackInfoListener {
    final Radio181766 radio;

    final AudioItem item;

    Radio181766$16(Radio181766 mainActivity,
                   AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
                radio.removeDialog(3);
                radio.clearTrackInfoThread();
                radio.trackInfoTitle = item.title;
                if (trackInfo != null) {
                    radio.trackInfoArtist = trackInfo.artist;
                    radio.trackInfoAlbum = trackInfo.album;
                    radio.trackInfoYear = trackInfo.year;
                } else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                }
                // The shoutcast field is reset before getShoutcast; here the shoutcast thread is
                // cleared after that call rather than before it.
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.getShoutcast();
                radio.showingTrackInfo = true;
                radio.clearShoutcastThread();
                radio.showDialog(2);
    }
}
