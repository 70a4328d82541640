/*
 * Closes progress dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181767$18 implements java.lang.Runnable {
    final Radio181767 radio;

    Radio181767$18(final Radio181767 aRadio) {
    	radio = aRadio;
    }

    @Override
    public final void run() {
    	radio.removeDialog(3);// progress dialog
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
