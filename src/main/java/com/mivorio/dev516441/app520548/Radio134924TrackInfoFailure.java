/*
 * When run, removes DIALOG_GETTING_TRACK_INFO from the Radio134924 and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134924TrackInfoFailure
	implements Runnable
{

	final Radio134924 radio;

	Radio134924TrackInfoFailure(Radio134924 radio1)
	{
		super();
		radio = radio1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio134924.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
