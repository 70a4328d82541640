/*
 * Runnable that closes dialog 3 and shows a long toast saying the track information could not be
 * fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Radio181761 radio;
	
	TrackInfoErrorTask(Radio181761 R)
	{
		radio = R;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
