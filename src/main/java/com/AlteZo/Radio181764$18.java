/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.AlteZo;

import android.widget.Toast;

final class Radio181764$18 implements Runnable {

  final Radio181764 radio;
  
  Radio181764$18(Radio181764 r) { radio = r; }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }

}
