/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181776$18
    implements Runnable
{
    final Radio181776 owner;

    Radio181776$18(Radio181776 radio181776)
    {
        owner = radio181776;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
