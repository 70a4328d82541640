package com.AlteZo;

/**
 * Passes a resolved track on to the radio to start playback of the captured item.
 */
final class Radio181755$15
	implements Resolver.ResultListener	
{	
	final Radio181755 radio;
	final AudioItem item;
	
	Radio181755$15(Radio181755 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	} // End constructor 
	
	// Implement ResultListener
	@Override
	public final void onResolved(final ResolvedTrack track) {
		radio.playStation(item, track);;
	} // End ResultListener.onResolved method
	
	@Override
	public final void onError(final String errorDialogHtml, final int sqlErrorCode) {
		// Only codes -3 and -1 keep the error HTML. Other codes are ignored and nothing is stored.
		if ((-3 == sqlErrorCode) || (-1 == sqlErrorCode)) {
			radio.lastBadHtml = errorDialogHtml;
			
		}

	} // End ResultListener.onError method

} // Radio181755$15
