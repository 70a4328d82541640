package com.AlteZo;

/**
 * Shows the track without metadata. Controls are refreshed before showingTrackInfo is set, so they
 * see its earlier value.
 */
final class Radio181775$17
implements Runnable
{
 final Radio181775 radio;
 final AudioItem track;

 Radio181775$17( Radio181775 radio, AudioItem track )
 {
  this.radio = radio;
  this.track = track;
 }

 @Override
 public final void run()
 {
  radio.removeDialog( 3 );
  radio.clearTrackInfoViews();
  radio.refreshPlayerControls();

  radio.trackInfoTitle       = track.title;
  radio.trackInfoArtist      = "";
  radio.trackInfoAlbum       = "";
  radio.trackInfoYear        = "";
  radio.trackInfoShoutcast   = "";
  radio.trackInfoDescription = track.description;

  radio.refreshTrackInfo();
  radio.showingTrackInfo = true;
  radio.showDialog( 2 );
 }
}
