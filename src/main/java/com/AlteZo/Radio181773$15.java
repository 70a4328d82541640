/*
 * Passes a stream-info lookup result for one audio item back to the radio object, and keeps the
 * response body of some failed lookups.
 */
package com.AlteZo;

final class Radio181773$15 implements StreamInfoTask.LoadCallback {

    final AudioItem item;
    final Radio181773 radio;

    Radio181773$15(Radio181773 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastStatus status) {
        Radio181773.access$3100(radio, item, status);
    }

    @Override
    public final void onError(String content, int responseCode) {
        // Only response codes -3 and -1 store the content in lastFailedHtml; any other failure
        // code leaves the earlier value unchanged.
        if (responseCode == -3 || responseCode == -1)
            radio.lastFailedHtml = content;
    }
}
