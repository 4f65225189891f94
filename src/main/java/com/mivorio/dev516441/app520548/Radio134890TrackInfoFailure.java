/*
 * Runnable that removes dialog 3 from Radio134890 and shows a long toast with the
 * unable_to_get_track_info string; the radio1 local only aliases the field.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134890TrackInfoFailure implements Runnable {

    final Radio134890 radio;

    Radio134890TrackInfoFailure(Radio134890 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        Radio134890 radio1 = radio;
        radio1.removeDialog(3);
        Toast.makeText(radio1, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
