/*
 * Handles a failed track info request for Radio134872 by removing dialog 3 and showing a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134872TrackInfoFailure implements Runnable
{
	final Radio134872 activity;
	
	/**
	 * Creates the runnable.
	 *
	 * @param radioActivity The current activity.
	 */
	Radio134872TrackInfoFailure(Radio134872 radioActivity)
	{
		activity = radioActivity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
