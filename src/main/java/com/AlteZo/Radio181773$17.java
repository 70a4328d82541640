/*
 * Runnable that shows track info for one item from its title and description alone, with artist,
 * album, year and shoutcast fields blanked.
 */
package com.AlteZo;

final class Radio181773$17 implements Runnable {

    final AudioItem item;
    final Radio181773 radio;

    Radio181773$17(Radio181773 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio181773.access$5200(radio);
        // Here access$5400 runs before the fields are set, whereas the TrackInfoListener path
        // calls it after access$5000.
        Radio181773.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio181773.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
