/*
 * Runnable that removes Radio134894's DIALOG_GETTING_TRACK_INFO dialog and then shows a long toast
 * with the unable_to_get_track_info message; no track fields change.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134894TrackInfoFailure
    implements Runnable
{

    Radio134894TrackInfoFailure(Radio134894 radio1894)
    {
        radio = radio1894;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(Radio134894.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio134894 radio;
}
