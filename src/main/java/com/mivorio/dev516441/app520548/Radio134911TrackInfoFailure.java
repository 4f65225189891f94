/*
 * When run, removes DIALOG_PROGRESS from the Radio134911 and shows a long toast reporting that
 * track info could not be obtained.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134911TrackInfoFailure implements Runnable {
    final Radio134911 activity;

    Radio134911TrackInfoFailure(final Radio134911 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio134911.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
