/*
 * Receives the result of a Shoutcast status read for one audio item. A parsed status goes to
 * showTrackInfo, and for status -3 or -1 the returned text is kept in lastBadHtml.
 */
package com.AlteZo;

import com.AlteZo.ShoutcastStatusReader.LoadCallback;

final class Radio181764$15 implements LoadCallback {

  final Radio181764 radio;
  
  final AudioItem item;

  Radio181764$15(Radio181764 r, AudioItem i) { radio = r; item = i; }

  @Override
  public final void onPlaylistResult(ShoutcastStatus shoutcastStatus) {
    Radio181764.showTrackInfo(radio, item, shoutcastStatus);
  }

  @Override
  public final void onPlaylistStatus(String htmlOrMessage, int status) {
    if (status == -3 || 
        status == -1) {
      radio.lastBadHtml = htmlOrMessage;
    }
  }

}
