/*
 * Fills the radio's track-info fields from a looked-up result for one audio item, then refreshes,
 * saves and shows dialog 2. The title and description always come from the audio item itself.
 */
package com.AlteZo;

final class Radio181771TrackInfoListener implements TrackInfoListener
{
    final Radio181771 radio;
    final AudioItem audioItem;

    Radio181771TrackInfoListener(Radio181771 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio181771.clearPendingTrackInfo(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than keeping values from an earlier lookup.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio181771.updateTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        Radio181771.saveTrackInfoState(radio);
        radio.showDialog(2);
    }
}
