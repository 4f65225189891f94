package com.mivorio.dev516441.app520548;

import android.widget.Toast;

/**
 * Task to handle actions for track info requests error responses.
 */
final class Radio134868TrackInfoFailure implements Runnable {

    @SuppressWarnings("ThisEscapedInObjectConstruction")
	Radio134868TrackInfoFailure(Radio134868 radio) {
        this.radio = radio;
    }

    /**
     * Dismiss dialog 3 and display an "unable to get track info" toast message.
     */
    @Override
    public final void run() {

        // removeDialog drops the dialog instance; pendingItem and infoTask stay unchanged, unlike
        // the success paths, which clear both.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio134868 radio;

}
