/*
 * Runnable that removes the DIALOG_WAIT dialog from the activity and shows a long toast saying the
 * track information could not be fetched.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134933TrackInfoFailure implements Runnable
{
    final Radio134933 activity;

    Radio134933TrackInfoFailure(Radio134933 radio134933)
    {
        activity = radio134933;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Radio134933.DIALOG_WAIT);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
