/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181756$18 implements Runnable {

	final Radio181756 radio;
	
	Radio181756$18(final Radio181756 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
