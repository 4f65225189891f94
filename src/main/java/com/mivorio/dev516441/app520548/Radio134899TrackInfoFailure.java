/*
 * Runnable that removes dialog 3 from Radio134899 and shows a long toast with the
 * unable_to_get_track_info string, changing no track fields.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134899TrackInfoFailure implements Runnable {
    final Radio134899 owner;

    Radio134899TrackInfoFailure(final Radio134899 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
