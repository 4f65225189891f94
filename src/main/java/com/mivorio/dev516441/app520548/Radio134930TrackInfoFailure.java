/*
 * Runnable that removes DIALOG_GETTING_TRACK_INFO from the activity and shows a long toast saying
 * the track information could not be fetched.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134930TrackInfoFailure implements Runnable {
	final Radio134930 activity;
	
	Radio134930TrackInfoFailure(Radio134930 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Radio134930.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
