package com.AlteZo;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of
 * track info.
 */
final class Radio181779$18 implements Runnable {
    final Radio181779 owner;

    Radio181779$18(Radio181779 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
