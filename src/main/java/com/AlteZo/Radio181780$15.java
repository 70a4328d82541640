/*
 * Receives the result of resolving a track for one AudioItem: a resolved track is passed with the
 * item to Radio181780.access$3100, while an error only updates the radio's lastBadHtml.
 */
package com.AlteZo;

final class Radio181780$15 implements TrackResolver.ResultListener {
    final Radio181780 radio;
    final AudioItem item;

    Radio181780$15(Radio181780 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        Radio181780.access$3100(radio, item, track);
    }

    @Override
    public final void onError(final String html, int error) {
        // Only codes -3 and -1 store the returned html in lastBadHtml; -2, 0 and any other code
        // leave it unchanged.
        switch (error) {
            case -3:
                // fall through
            case -1:
                radio.lastBadHtml = html;
                break;
            case -2:
            case 0:
                break;
        }
    }
}
