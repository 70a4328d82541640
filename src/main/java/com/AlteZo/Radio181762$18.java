/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181762$18
    implements Runnable {

    Radio181762$18(Radio181762 radio181762) {
        owner = radio181762;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio181762 owner;
}
