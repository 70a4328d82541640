/*
 * Dismisses the progress dialog and tells the user, with a long toast, that the track info
 * couldn't be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181778$18 implements Runnable {
	final /* synthetic */ Radio181778 radio;

	Radio181778$18(Radio181778 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // Remove the progress dialog, if any.
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
