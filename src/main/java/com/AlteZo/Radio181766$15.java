/*
 * Receives the outcome of resolving an audio item's track. On success, the activity shows track
 * info for that item; on error code -3 or -1, the returned HTML is stored in lastBadHtml, and
 * other codes are ignored.
 */
package com.AlteZo;

final class Radio181766$15 implements Resolver.ResultListener {
    final Radio181766 radio;

    final AudioItem item;

    Radio181766$15(Radio181766 mainActivity, AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        radio.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onResolveError(String html, int error) {
        if (error == -3 ||
            error == -1) {
            radio.lastBadHtml = html;
        }
    }
}
