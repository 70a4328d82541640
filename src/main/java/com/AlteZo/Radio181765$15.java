/*
 * Forwards a resolved track, with the AudioItem given at construction, to
 * Radio181765.showTrackInfo; on error, stores the message in lastBadHtml only for codes -3 and -1
 * and ignores all others.
 */
package com.AlteZo;

final class Radio181765$15 implements TrackResolver.ResultListener {
    final Radio181765 this$0;
    final AudioItem val$audioItem;

    Radio181765$15(Radio181765 radio181765, AudioItem audioitem) {
        this$0 = radio181765;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedtrack) {
        Radio181765.showTrackInfo(this$0, val$audioItem, resolvedtrack);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
