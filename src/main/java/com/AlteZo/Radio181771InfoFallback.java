/*
 * A Runnable that shows the track-info dialog using only the audio item's own title and
 * description, with artist, album, year and shoutcast set to empty strings. Before filling these
 * fields it removes dialog 3, clears the pending lookup and saves the track-info state.
 */
package com.AlteZo;

final class Radio181771InfoFallback implements Runnable
{
    final Radio181771 radio;
    final AudioItem audioItem;

    Radio181771InfoFallback(Radio181771 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio181771.clearPendingTrackInfo(radio);
        Radio181771.saveTrackInfoState(radio);

        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio181771.updateTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
