/*
 * Runnable that removes dialog 3 from Radio134885 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134885TrackInfoFailure implements Runnable {
    final Radio134885 radio;

    Radio134885TrackInfoFailure(Radio134885 inRadio) {
        radio = inRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
