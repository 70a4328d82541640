/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181770$18 implements Runnable
{
	final Radio181770 activity;
	
	Radio181770$18(final Radio181770 activity)
	{
		this.activity = activity;
	}
		
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
