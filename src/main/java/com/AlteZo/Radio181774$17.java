/*
 * A Runnable that fills the activity's track-info fields from the audio item alone, with artist,
 * album, year and shoutcast left blank, and then shows dialog 2.
 */
package com.AlteZo;

final class Radio181774$17 implements Runnable {
        final Radio181774 activity;
        final AudioItem item;

        Radio181774$17(Radio181774 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Radio181774.clearTrackInfoTask(activity);
            // Unlike the listener in Radio181774$16, this prepares the dialog before the fields
            // are set and applied.
            Radio181774.prepareTrackInfoDialog(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Radio181774.applyTrackInfo(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
