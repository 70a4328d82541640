/*
 * Relays a stream-info lookup for one track back to the Radio181775 screen: a result goes to
 * showTrackInfo, and an error's HTML is kept in lastBadHtml only for codes -3 and -1.
 */
package com.AlteZo;

final class Radio181775$15
implements StreamInfoTask.LoadCallback
{
 final Radio181775 radio;
 final AudioItem track;

 Radio181775$15( Radio181775 radio, AudioItem track )
 {
  this.radio = radio;
  this.track = track;
 }

 @Override
 public final void onLoaded( ShoutcastStatus scStatus )
 {
  radio.showTrackInfo( track, scStatus );
 }

 @Override
 public final void onError( String html, int errorCode )
 {
  if
  (
   (errorCode == -3) ||
   (errorCode == -1)
  )
  {
   radio.lastBadHtml = html;
  }
 }
}
