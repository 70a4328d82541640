/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * radio's track info fields untouched.
 */
package com.AlteZo;

import android.widget.Toast;

final class TrackInfoMissingRunnable
	implements Runnable
{
	final Radio181755 radio;
	
	TrackInfoMissingRunnable(Radio181755 radio) {
		this.radio = radio;
	}
	
	// Implement Runnable
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	} // End Runnable.run method

} // TrackInfoMissingRunnable

