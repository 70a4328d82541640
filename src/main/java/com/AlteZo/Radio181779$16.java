/*
 * Track-info callback tied to one AudioItem. It removes dialog 3, fills the owner's trackInfo
 * fields from the item and the TrackInfo, sets showingTrackInfo, calls access$5400, then shows
 * dialog 2.
 */
package com.AlteZo;

final class Radio181779$16 implements TrackInfoListener {
    final Radio181779 owner;
    final AudioItem anAudioItem;

    Radio181779$16(Radio181779 radio, AudioItem anAudioItem) {
        owner = radio;
        this.anAudioItem = anAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio181779.access$5200(owner);
        owner.trackInfoTitle = anAudioItem.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null, and
        // the Shoutcast field is always cleared.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = anAudioItem.description;
        Radio181779.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio181779.access$5400(owner);
        owner.showDialog(2);
    }
}
