/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181759$18 implements Runnable {
    final Radio181759 radio;
    
    Radio181759$18(Radio181759 activity) {
        radio = activity;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
