package com.AlteZo;

final class Radio181772$15 implements PlaylistResolver.ResultListener {
    final Radio181772 outer;
    final AudioItem item;
    
    Radio181772$15(Radio181772 radio181772, AudioItem item) {
    	this.outer = radio181772;
    	this.item = item;
    }
    
    @Override
    public final void onResolved(ResolvedTrack track) {
    	// The item and its resolved track are passed on to the outer activity.
    	Radio181772.access$3100(outer, item, track);
    }

    @Override
    public final void onError(String serverResponse, int errorCode) {
    	// Only error codes -3 and -1 keep the server response in lastBadHtml. Any other code
    	// leaves the earlier value in place.
    	switch (errorCode) {
    	case -3:
    		// Keep the response that could not be used.
        	outer.lastBadHtml = serverResponse;
        	break;
    	case -1:
        	outer.lastBadHtml = serverResponse;
        	break;
    	default:
    		break;
    	}
    }
}
