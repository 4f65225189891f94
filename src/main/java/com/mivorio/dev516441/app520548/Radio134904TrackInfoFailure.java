/*
 * Runnable that removes Radio134904's DIALOG_GET_TRACK_INFO dialog and shows a long toast with the
 * unable_to_get_track_info text; track fields are untouched.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134904TrackInfoFailure implements Runnable {
   final Radio134904 radio;

   Radio134904TrackInfoFailure(Radio134904 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(Radio134904.DIALOG_GET_TRACK_INFO);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
