/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181758$18 implements Runnable {
    Radio181758$18(Radio181758 radio) {
        this.radio = radio;
    }
    final Radio181758 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
