/*
 * Receives a resolver's outcome for one audio item: a resolved track goes to the activity to be
 * shown.
 */
package com.AlteZo;

final class Radio181778$15 implements Resolver.ResultListener {
	final /* synthetic */ AudioItem item;
	final /* synthetic */ Radio181778 radio;
	
	Radio181778$15(Radio181778 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ResolvedTrack result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String reason, int reasonCode) {
		// Only codes -3 and -1 keep the reason text in lastBadHtml; other errors are dropped.
		if ((reasonCode == -3) || (reasonCode == -1))
			radio.lastBadHtml = reason;
	}
}
