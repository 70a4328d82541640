/*
 * Closes dialog 3 and shows a long toast on the outer activity saying track info could not be got.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181757ClearTrackInfoRunnable implements Runnable {

    final Radio181757 outer;

    Radio181757ClearTrackInfoRunnable(final Radio181757 outer) {

        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        final Toast msg = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        msg.show();
    }
}
