/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track
 * information could not be fetched.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134927TrackInfoFailure 
	implements Runnable
{
    final Radio134927 radio;
    
    Radio134927TrackInfoFailure(Radio134927 radio1)
    {
		radio = radio1;
    }

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
