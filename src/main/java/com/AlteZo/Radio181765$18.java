/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181765$18 implements Runnable {
    final Radio181765 this$0;

    Radio181765$18(Radio181765 radio181765) {
        this$0 = radio181765;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
