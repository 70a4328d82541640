/*
 * Passes one resolver result for an audio item back to the activity: a resolved track is shown
 * with that item.
 */
package com.AlteZo;

final class Radio181759$15 implements Resolver.ResultListener {
    final Radio181759 radio;
    final AudioItem item;
    
    Radio181759$15(Radio181759 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }
    
    @Override
    public final void onResolved(ResolvedTrack track) {
        radio.showTrackInfo(item, track);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
