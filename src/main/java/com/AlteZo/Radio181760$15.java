/*
 * Callback for a stream-info request: it passes a loaded status to the radio with its item and
 * keeps the HTML only for error codes -3 and -1.
 */
package com.AlteZo;

final class Radio181760$15 implements StreamInfoTask.LoadCallback {
    final Radio181760 radio;
    final AudioItem item;

    Radio181760$15(Radio181760 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatusLoaded(ShoutcastStatus status)
    {
        radio.gotShoutcastInfo(item, status);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Any other error code is ignored.
        if ((errorCode == -3) || (errorCode == -1))
            this.radio.lastBadHtml = html;
    }
}
