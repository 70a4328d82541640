/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181773$18 implements Runnable {

    final Radio181773 radio;

    Radio181773$18(Radio181773 radio) {this.radio = radio;}

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
