package com.AlteZo;

final class Radio181760$17 implements Runnable
{
  final Radio181760 radio;
  final AudioItem item;

  Radio181760$17(Radio181760 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Unlike Radio181760$16, prepareTrackInfoDialog runs here before the track fields are
    // assigned. Artist, album and year are always blank here.
    radio.removeDialog(3);
    radio.closeExpandablePlayIfShowing();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.gotTrackArtwork();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
