/*
 * Runnable that removes dialog 3 from the outer activity and shows a long toast saying the track
 * information could not be fetched.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134929TrackInfoFailure
        implements Runnable {
    final Radio134929 outer;

    Radio134929TrackInfoFailure(Radio134929 radio134929) {
        outer = radio134929;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
