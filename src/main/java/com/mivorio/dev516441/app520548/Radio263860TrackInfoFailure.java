/*
 * Runnable that removes DIALOG_TRACK_INFO_PROGRESS from the activity and shows a long toast saying
 * the track information could not be fetched.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio263860TrackInfoFailure
  implements Runnable
{
  final Radio263860 radio;

  Radio263860TrackInfoFailure(Radio263860 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio263860.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
