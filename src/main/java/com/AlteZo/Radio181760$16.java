/*
 * Callback for a track-info request: it removes dialog 3, copies the item's title and description
 * plus any artist, album and year into the radio's track fields, and then prepares and shows
 * dialog 2.
 */
package com.AlteZo;

final class Radio181760$16 implements TrackInfoListener
{
  final Radio181760 radio;
  final AudioItem item;

  Radio181760$16(Radio181760 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.closeExpandablePlayIfShowing();
    radio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year blank, the same as when there is no track info
    // at all.
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.gotTrackArtwork();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
