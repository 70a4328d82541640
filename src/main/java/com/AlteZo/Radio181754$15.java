/*
 * Passes a resolved track for the stored item to showTrackInfo. On error it keeps the HTML in
 * lastBadHtml only for reasons -3 and -1, ignoring others.
 */
package com.AlteZo;

final class Radio181754$15 implements StreamInfoTask.LoadCallback {
	private final AudioItem item;

	private final Radio181754 radio;
	Radio181754$15(Radio181754 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}
	@Override
	public final void onLoaded(final ResolvedTrack cachedTitle) {
		radio.showTrackInfo(item, cachedTitle);	
	}
	@Override
	public final void onError(String html, int reason) {
		if ((reason == -3) || (reason == -1)) {
			radio.lastBadHtml = html;
		}
		
	}
}
