/*
 * Closes the preparing-track-info dialog and shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134866TrackInfoFailure
  implements Runnable
{
  final Radio134866 radio;
  
  Radio134866TrackInfoFailure(Radio134866 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio134866.DIALOG_PREPARING_TRACK_INFO);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
