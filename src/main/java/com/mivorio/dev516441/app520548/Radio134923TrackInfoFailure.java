/*
 * When run, removes dialog 3 from the Radio134923, then builds and shows a long toast with the
 * unable_to_get_track_info message. No track-info field is changed.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134923TrackInfoFailure implements Runnable {
    final Radio134923 radio;

    Radio134923TrackInfoFailure(Radio134923 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast toast = Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
        return;
    }
}
