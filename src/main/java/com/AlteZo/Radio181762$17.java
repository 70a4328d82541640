/*
 * Shows dialog 2 using only the AudioItem's title and description, with artist, album, year and
 * Shoutcast cleared. It takes the same steps as the TrackInfoListener does with a null TrackInfo,
 * except that access$5400 runs before the fields are filled.
 */
package com.AlteZo;

final class Radio181762$17
    implements Runnable {

    Radio181762$17(Radio181762 radio181762, AudioItem audioitem) {
        owner = radio181762;
        track = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio181762.access$5200(owner);
        Radio181762.access$5400(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Radio181762.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio181762 owner;
    private final AudioItem track;
}
