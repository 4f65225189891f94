/*
 * Runnable that closes dialog 3 on the activity, which it holds in a final field, and shows a long
 * toast saying the track information is unavailable.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134931TrackInfoFailure
    implements Runnable
{

    Radio134931TrackInfoFailure(Radio134931 radio134931)
    {
        activity = radio134931;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio134931 activity;
}
