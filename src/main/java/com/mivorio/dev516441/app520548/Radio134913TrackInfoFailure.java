/*
 * When run, removes DIALOG_GETTING_TRACK_INFO from the Radio134913 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134913TrackInfoFailure implements Runnable {

	final Radio134913 radio;
	

	Radio134913TrackInfoFailure(Radio134913 radio) {this.radio = radio;}

	@Override
	public final void run() {
		this.radio.removeDialog(Radio134913.DIALOG_GETTING_TRACK_INFO);
		int toastLength = Toast.LENGTH_LONG;
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, toastLength).show();
	}
}
