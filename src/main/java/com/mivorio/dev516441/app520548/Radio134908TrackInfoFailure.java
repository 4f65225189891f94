/*
 * When run, removes PROGRESS_DIALOG from the Radio134908 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134908TrackInfoFailure implements Runnable {
	final Radio134908 radio;

	Radio134908TrackInfoFailure(Radio134908 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio134908.PROGRESS_DIALOG);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
