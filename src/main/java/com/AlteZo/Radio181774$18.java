/*
 * A Runnable that removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181774$18 implements Runnable {
        final Radio181774 activity;

        Radio181774$18(Radio181774 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
