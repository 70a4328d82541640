/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and Shoutcast cleared. Unlike Radio181779$16, it calls access$5400 before filling the
 * fields rather than after showingTrackInfo is set.
 */
package com.AlteZo;

final class Radio181779$17 implements Runnable {
    final Radio181779 owner;
    final AudioItem anAudioItem;

    Radio181779$17(Radio181779 radio, AudioItem anAudioItem) {
        owner = radio;
        this.anAudioItem = anAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio181779.access$5200(owner);
        Radio181779.access$5400(owner);
        owner.trackInfoTitle = anAudioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = anAudioItem.description;
        Radio181779.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
