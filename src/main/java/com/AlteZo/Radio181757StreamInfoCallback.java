package com.AlteZo;

/**
 * On resolved, show track info.  On some errors, store the reply content as the last bad html.
 */
final class Radio181757StreamInfoCallback implements StreamInfoTask.LoadCallback {

    /**
     * Passes resolved tracks on to the outer screen, and keeps the reply tag for two error codes.
     */
    final Radio181757 outer;
    final AudioItem item;

    Radio181757StreamInfoCallback(final Radio181757 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastStatus track) {

        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String tag, final int value) {
        // Only codes -3 and -1 store the tag; every other error code is dropped.
        if (value == -3 || value == -1) {
            outer.lastBadHtml = tag;
        }
    }
}
