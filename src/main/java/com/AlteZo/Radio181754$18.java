/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181754$18 implements Runnable {
	private final Radio181754 radio;
	Radio181754$18(Radio181754 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
	}
}
