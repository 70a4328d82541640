/*
 * Removes dialog 3 and shows a toast that track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181780$18 implements Runnable {
    final Radio181780 radio;

    Radio181780$18(Radio181780 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
