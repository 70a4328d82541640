/*
 * Removes dialog 3 from the radio activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable
{
	ErrorToastRunnable(Radio181763 radio)
	{
		this.radio = radio;
	}

	final Radio181763 radio;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
