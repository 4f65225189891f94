/*
 * When run, removes dialog 3 from the Radio134907 and shows a long toast saying the track info
 * could not be fetched. It leaves every track-info field as it was.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134907TrackInfoFailure
        implements Runnable {
	final com.mivorio.dev516441.app520548.Radio134907 outer;

    Radio134907TrackInfoFailure(com.mivorio.dev516441.app520548.Radio134907 radio) {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
