/*
 * Resolver callback tied to one activity and one audio item: a resolved track is forwarded to
 * Radio181770.onTrackResolved with that item, while an error only stores the returned HTML on the
 * activity for error types -3 and -1, and other errors are dropped.
 */
package com.AlteZo;

final class Radio181770$15 implements Resolver.ResultListener
{
	final Radio181770 activity;
	final AudioItem item;
	
	Radio181770$15(final Radio181770 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResolved(final ResolvedTrack resolvedTrack)
	{
		Radio181770.onTrackResolved(this.activity, this.item, resolvedTrack);
	}
		
	@Override
	public final void onError(final String resolvedHtml, final int errorType)
	{
		if ((errorType == -3) || (errorType == -1))
		{
			this.activity.lastBadHtml = resolvedHtml;
		}
	}
};
