/*
 * Fills the Radio181775 track-info fields once a TrackInfo arrives, closing dialog 3 and then
 * showing dialog 2. Title and description always come from the track, a null TrackInfo leaves
 * artist, album and year blank, and the Shoutcast field is always cleared.
 */
package com.AlteZo;

final class Radio181775$16
implements TrackInfoListener
{
 final Radio181775         radio;
 final AudioItem           track;

 Radio181775$16( Radio181775 radio, AudioItem track )
 {
  this.radio = radio;
  this.track = track;
 }

 @Override
 public final void onTrackInfoLoaded( TrackInfo trackInfo )
 {
  radio.removeDialog( 3 );
  radio.clearTrackInfoViews();

  radio.trackInfoTitle = track.title;

  if (trackInfo != null)
  {
   radio.trackInfoArtist = trackInfo.artist;
   radio.trackInfoAlbum  = trackInfo.album;
   radio.trackInfoYear   = trackInfo.year;
  }
  else
  {
   radio.trackInfoArtist = "";
   radio.trackInfoAlbum  = "";
   radio.trackInfoYear   = "";
  }

  radio.trackInfoShoutcast    = "";
  radio.trackInfoDescription  = track.description;

  radio.refreshTrackInfo();
  radio.showingTrackInfo = true;
  radio.refreshPlayerControls();
  radio.showDialog( 2 );
 }
}
