/*
 * Callback for a stream status request about one AudioItem: success shows the status on the
 * screen, and error codes -3 or -1 keep the response body in lastBadHtml; other codes are ignored.
 */
package com.AlteZo;

final class Radio181758$15 implements StreamInfoTask.LoadCallback {
    Radio181758$15(Radio181758 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    final Radio181758 radio;
    final AudioItem item;

    @Override
    public final void onStatusLoaded(ShoutcastStatus status) {
        radio.showTrackInfo(item, status);
    }

    @Override
    public final void onLoadError(String responseBodyStr, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = responseBodyStr;
        }
    }
}
