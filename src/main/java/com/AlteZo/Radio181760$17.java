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
    // Artist, album and year are always blank here. The track fields are all assigned before the
    // dialog is prepared.
    radio.removeDialog(3);
    radio.closeExpandablePlayIfShowing();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.gotTrackArtwork();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
