/*
 * Handles a failed track info request by removing dialog 3 from Radio134874 and showing a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134874TrackInfoFailure
	implements Runnable
{
	
	Radio134874TrackInfoFailure(Radio134874 radio_134874)
	{
		radio = radio_134874;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio134874 radio;
}
