/*
 * When run, removes dialog 3 from the Radio134920 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134920TrackInfoFailure
    implements Runnable
{

    final Radio134920 radio;

    Radio134920TrackInfoFailure(Radio134920 radio134920)
    {
        radio = radio134920;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
