/*
 * Runnable that removes dialog 3 from the Radio134888 activity and then shows a long toast with
 * the unable_to_get_track_info text; no track state is changed.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134888TrackInfoFailure implements Runnable {
    /** Activity that shows the error. */
    final Radio134888 activity;
    
    /**
     * Initialize the task
     */
    Radio134888TrackInfoFailure(final Radio134888 param) {
        activity =param;
    }
    
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
