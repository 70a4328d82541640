package com.AlteZo;

/**
 * Passes the stream status on to the radio to show the captured item's track info.
 */
final class ShoutcastMetadataCallback
	implements StreamInfoTask.LoadCallback	
{	
	final Radio181755 radio;
	final AudioItem item;
	
	ShoutcastMetadataCallback(Radio181755 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	} // End constructor 
	
	// Implement LoadCallback
	@Override
	public final void onLoaded(final ShoutcastStatus track) {
		Radio181755.onTrackInfoReady(radio, item, track);
	} // End LoadCallback.onLoaded method
	
	@Override
	public final void onError(final String errorDialogHtml, final int sqlErrorCode) {
		// Only codes -3 and -1 keep the error HTML. Other codes are ignored and nothing is stored.
		if ((-3 == sqlErrorCode) || (-1 == sqlErrorCode)) {
			radio.lastBadUrl = errorDialogHtml;
			
		}

	} // End LoadCallback.onError method

} // ShoutcastMetadataCallback

