/*
 * A listener that turns a track-info result for one audio item into the activity's track-info
 * fields. It first removes dialog 3 and clears the task, then applies the fields and shows dialog
 * 2.
 */
package com.AlteZo;

final class Radio181774$16 implements TrackInfoListener {
        final Radio181774 activity;
        final AudioItem item;

        Radio181774$16(Radio181774 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            Radio181774.clearTrackInfoTask(activity);
            activity.trackInfoTitle = item.title;
            // A null result blanks the artist, album and year to empty strings. The title and
            // description always come from the item.
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // The shoutcast field is cleared in both cases, since this path fills it from nothing.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Radio181774.applyTrackInfo(activity);
            activity.showingTrackInfo = true;
            Radio181774.prepareTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }
