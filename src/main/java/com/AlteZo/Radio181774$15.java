/*
 * A stream-status callback bound to one activity and audio item: a loaded status goes to
 * Radio181774.showStreamInfo, and some failures keep the returned html.
 */
package com.AlteZo;

final class Radio181774$15 implements StreamInfoTask.LoadCallback {
        final Radio181774 activity;
        final AudioItem item;

        Radio181774$15(Radio181774 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStatusLoaded(ShoutcastStatus trackInfo) {
            Radio181774.showStreamInfo(activity, item, trackInfo);
        }

        @Override
        public final void onLoadFailed(String html, int factory) {
            // Only codes -3 and -1 store the html on the activity. Other codes leave lastBadHtml
            // as it was.
            if (factory == -3 || factory == -1) {
                activity.lastBadHtml = html;
            }
        }
    }
