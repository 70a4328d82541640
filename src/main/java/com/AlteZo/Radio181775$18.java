/*
 * Removes dialog 3 from the Radio181775 screen and shows a long toast saying that track info could
 * not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181775$18
implements Runnable
{
 final Radio181775 radio;

 Radio181775$18( Radio181775 radio )
 {
  this.radio = radio;
 }

 @Override
 public final void run()
 {
  radio.removeDialog( 3 );
  Toast.makeText
   (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
  .show();
 }
}
