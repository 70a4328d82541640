/*
 * Passes a resolved track for one audio item on to Radio181771.onTrackResolved. On an error, it
 * stores the error text in lastBadHtml only for codes -3 and -1 and ignores every other code.
 */
package com.AlteZo;

final class Radio181771ResolveListener implements Resolver.ResultListener
{
    final Radio181771 radio;
    final AudioItem audioItem;

    Radio181771ResolveListener(Radio181771 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack track)
    {
        Radio181771.onTrackResolved(radio, audioItem, track);
    }

    @Override
    public final void onError(String error, int code)
    {
        if (code == -3 || code == -1)
        {
            radio.lastBadHtml = error;
        }
    }
}
