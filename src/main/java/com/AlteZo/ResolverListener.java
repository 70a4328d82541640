/*
 * Passes the outcome of a Resolver lookup for one audio item to the radio activity: a resolved
 * track is shown as track info, and on some errors the returned page is kept in lastBadHtml.
 */
package com.AlteZo;

final class ResolverListener implements Resolver.ResultListener
{
	ResolverListener(Radio181763 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio181763 radio;
	final AudioItem item;

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack)
	{
		radio.showTrackInfo(item, resolvedTrack);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only these statuses keep the returned page
		if (status == -3 || status == -1)
			radio.lastBadHtml = html;
	}
}
