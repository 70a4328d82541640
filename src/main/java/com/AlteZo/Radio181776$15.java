/*
 * Listener for one track of a Radio181776 owner: a resolved result is passed with the track to
 * access$3100, and error codes -1 and -3 keep their message in owner.lastBadHtml.
 */
package com.AlteZo;

final class Radio181776$15 implements TrackResolver.ResultListener {
    final Radio181776 owner;
    final AudioItem track;

    Radio181776$15(Radio181776 radio181776, AudioItem audioItem) {
        owner = radio181776;
        track = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
        Radio181776.access$3100(owner, track, resolvedTrack);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i)
        {
        // Any other code is ignored and leaves lastBadHtml unchanged.
        default:
            return;

        case -1:
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
    }

}
