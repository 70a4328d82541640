/*
 * Handles a track-info result for one audio item. It removes dialog 3 and resets the panel, then
 * fills the activity's track-info fields from the item and the result, refreshes text and view,
 * and shows dialog 2.
 */
package com.AlteZo;

final class Radio181764$16 implements TrackInfoListener {
  
  final Radio181764 radio;
  
  final AudioItem item;

  Radio181764$16(Radio181764 r, AudioItem i) { radio = r; item = i; }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio181764.resetTrackInfoPanel(radio);
    radio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year instead of keeping earlier values, and the
    // Shoutcast field is cleared in either case.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio181764.refreshTrackInfoText(radio);
    radio.showingTrackInfo = true;
    Radio181764.updateTrackInfoView(radio);
    radio.showDialog(2);
  }
  
}
