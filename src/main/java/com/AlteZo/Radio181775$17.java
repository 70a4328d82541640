/*
 * Makes the same screen update as the TrackInfo listener gives for a null result: it removes
 * dialog 3, takes the title and description from the track, blanks every other field, refreshes,
 * and shows dialog 2.
 */
package com.AlteZo;

/**
 * Shows the track without metadata.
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

  radio.trackInfoTitle       = track.title;
  radio.trackInfoArtist      = "";
  radio.trackInfoAlbum       = "";
  radio.trackInfoYear        = "";
  radio.trackInfoShoutcast   = "";
  radio.trackInfoDescription = track.description;

  radio.refreshTrackInfo();
  radio.showingTrackInfo = true;
  radio.refreshPlayerControls();
  radio.showDialog( 2 );
 }
}
