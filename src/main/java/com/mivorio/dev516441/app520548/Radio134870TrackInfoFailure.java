/*
 * Runs when a track info request fails: it removes the DIALOG_GET_METADATA dialog from Radio134870
 * and shows a long unable_to_get_track_info toast, touching no track fields.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134870TrackInfoFailure
  implements Runnable {

  final Radio134870 owner;

  Radio134870TrackInfoFailure(final Radio134870 owner)
  {
    super();
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Radio134870.DIALOG_GET_METADATA);
    
    Toast.makeText(
      owner,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }

}
