/*
 * Listener tied to one AudioItem. A resolved status goes with that item to access$3100, and a
 * failure with code -3 or -1 keeps its HTML in owner.lastBadHtml.
 */
package com.AlteZo;

final class Radio181779$15 implements ShoutcastStatusFetcher.ResultListener {
    final Radio181779 owner;
    final AudioItem anAudioItem;

    Radio181779$15(Radio181779 radio, AudioItem anAudioItem) {
        owner = radio;
        this.anAudioItem = anAudioItem;
    }

    @Override
    public final void onResolved(ShoutcastStatus shoutcastStatus) {
        Radio181779.access$3100(owner, anAudioItem, shoutcastStatus);
    }

    @Override
    public final void onFailed(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
