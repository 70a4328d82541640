/*
 * Callback holding a Radio181767 and an AudioItem: a resolved ShoutcastStatus goes with both to
 * Radio181767.invokeShowTrackInfo, and an error may keep its HTML.
 */
package com.AlteZo;

final class Radio181767$15 implements Resolver.LoadCallback {
    final Radio181767 radio;
    final AudioItem item;

    Radio181767$15(final Radio181767 aRadio, final AudioItem aItem) {
    	radio = aRadio;
    	item = aItem;
    }

    @Override
	public final void onResolved(final ShoutcastStatus aShoutcastInfo) {
    	Radio181767.invokeShowTrackInfo(radio, item, aShoutcastInfo);
    }

    @Override
	public final void onError(final String aBadHtml, final int aErrorNum) {
        // Only error numbers -3 and -1 store the HTML on the activity.
        if ((-3 == aErrorNum) || (-1 == aErrorNum)) {
            radio.lastBadHtml = aBadHtml;
        }
    }
}
