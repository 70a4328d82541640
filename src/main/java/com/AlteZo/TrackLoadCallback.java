/*
 * Load callback that passes a loaded Shoutcast status to showTrackInfo for its item, and keeps the
 * returned HTML in lastBadHtml on error codes -3 or -1.
 */
package com.AlteZo;

final class TrackLoadCallback implements StreamInfoTask.LoadCallback
{
	final Radio181761 radio;
	final AudioItem item;
	
	TrackLoadCallback(Radio181761 R, AudioItem t)
	{
		radio = R;
		item = t;
	}

	@Override
	public final void onLoaded(ShoutcastStatus track)
	{
		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int err)
	{
		if (err == -3 || err == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
