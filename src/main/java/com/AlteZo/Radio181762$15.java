/*
 * Resolver callback for one AudioItem that passes the item and its resolved track to the owner
 * through access$3100, and stores the raw response text on the owner when the code is -3 or -1.
 */
package com.AlteZo;

final class Radio181762$15
    implements TrackResolver.Listener {

    Radio181762$15(Radio181762 radio181762, AudioItem audioitem) {
        owner = radio181762;
        track = audioitem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        Radio181762.access$3100(owner, track, resolvedTrack);
    }

    @Override
    public final void onResponse(String s, int i) {
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    private final Radio181762 owner;
    private final AudioItem track;
}
