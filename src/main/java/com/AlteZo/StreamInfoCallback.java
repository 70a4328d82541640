/*
 * Passes a stream info lookup for one audio item back to the outer activity, which shows a loaded
 * status as track info.
 */
package com.AlteZo;

final class StreamInfoCallback implements StreamInfoTask.LoadCallback {
    final Radio181772 outer;
    final AudioItem item;
    
    StreamInfoCallback(Radio181772 radio181772, AudioItem item) {
    	this.outer = radio181772;
    	this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastStatus track) {
    	outer.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String serverResponse, int errorCode) {
    	switch (errorCode) {
    	case -3:
    		// Keep the response that could not be used.
        	outer.lastBadHtml = serverResponse;
        	break;
    	case -1:
        	outer.lastBadHtml = serverResponse;
        	break;
    	// Other error codes change nothing, so lastBadHtml keeps its earlier value and no dialog
    	// appears.
    	default:
    		break;
    	}
    }
}
