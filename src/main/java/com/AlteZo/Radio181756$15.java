/*
 * Receives the stream-info result for one item: on success it shows the track info with the
 * status, and for error codes -3 or -1 it keeps the response body in lastBadHtml.
 */
package com.AlteZo;

final class Radio181756$15 implements StreamInfoTask.LoadCallback {

	final Radio181756 radio;
	final AudioItem item;

	Radio181756$15(final Radio181756 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastStatus status) {
		radio.showTrackInfo(item, status);
	}

	@Override
	public final void onError(final String bytes, final int statusCode) {	
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = bytes;
		}
	}
}
