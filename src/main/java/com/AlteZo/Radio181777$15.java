/*
 * Receives the result of a stream-info lookup on behalf of one activity and one audio item. A
 * resolved track is passed to Radio181777.showStreamStatus for that item. An error stores the
 * parsed text on the activity only for certain codes.
 */
package com.AlteZo;

final class Radio181777$15
implements StreamInfoTask.LoadCallback
{
    final Radio181777 activity;
    final AudioItem item;

    Radio181777$15(Radio181777 ctx, AudioItem item)
    {
        this.activity=ctx;
        this.item=item;
    }

    @Override
    public final void onTrackResolved(ShoutcastStatus track)
    {
        Radio181777.showStreamStatus(this.activity, item, track);
    }

    @Override
    public final void onResolveError(String htmlParsed, int errorCode)
    {
        // Only these error codes keep the received text.
        boolean htmlBad=errorCode == -3
                || errorCode == -1;
        if (htmlBad)
            this.activity.lastBadHtml=htmlParsed;
    }

}
