/*
 * A Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181771ToastFailure implements Runnable
{
    final Radio181771 radio;

    Radio181771ToastFailure(Radio181771 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
