/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181777$18
implements Runnable
{
    final Radio181777 activity;

    Radio181777$18(Radio181777 ctx)
    {
        this.activity=ctx;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
