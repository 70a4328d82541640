/*
 * Closes dialog 3 and shows a long toast on the outer activity saying track info could not be
 * fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
	final Radio181772 outer;
	
    NoItemRunnable(Radio181772 radio181772) {
    	this.outer = radio181772;
    }
    
	@Override
	public final void run() {
		outer.removeDialog(3); 
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
