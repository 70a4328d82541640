/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181760$18 implements Runnable
{
  final Radio181760 radio;

  Radio181760$18(Radio181760 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
