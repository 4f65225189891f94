/*
 * Handles a failed track info request by removing dialog 3 from Radio134882 and showing a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134882TrackInfoFailure implements Runnable {
    final Radio134882 radio;

    Radio134882TrackInfoFailure(Radio134882 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
