/*
 * When run, removes dialog 3 from the Radio134921 and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134921TrackInfoFailure
  implements Runnable
{
  final Radio134921 outer;

  Radio134921TrackInfoFailure(Radio134921 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
