/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181766$18 implements Runnable {
    final Radio181766 radio;

    Radio181766$18(Radio181766 mainActivity) {
        radio = mainActivity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
