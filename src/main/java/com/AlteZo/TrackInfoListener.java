package com.AlteZo;

/**
 * Receives the tags read by AssetInfoTask or HttpTrackInfoTask, on the UI thread. info is null
 * when the track has no tags or could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
