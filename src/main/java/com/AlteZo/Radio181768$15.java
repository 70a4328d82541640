/*
 * Passes stream-info results for one audio item back to the Radio181768 activity. Success hands
 * the status to showTrackInfo, and error codes -1 and -3 store their message in lastBadHtml.
 */
package com.AlteZo;

final class Radio181768$15 implements StreamInfoTask.LoadCallback {
    final Radio181768 radio;
    final AudioItem item;

    Radio181768$15(Radio181768 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(ShoutcastStatus status) {
        Radio181768.showTrackInfo(this.radio, this.item, status);
    }

    @Override
    public final void onTrackInfoError(String msg, int errorCode) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if(errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = msg;
        }
    }
}
