/*
 * Shows only the item's title and description in the track-info panel, blanking artist, album,
 * year and Shoutcast fields. It removes dialog 3 first and shows dialog 2 last.
 */
package com.AlteZo;

final class Radio181764$17 implements Runnable {
  
  final Radio181764 radio;
  
  final AudioItem item;

  Radio181764$17(Radio181764 r, AudioItem i) { radio = r; item = i; }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio181764.resetTrackInfoPanel(radio);
    Radio181764.updateTrackInfoView(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio181764.refreshTrackInfoText(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
  
  
}
