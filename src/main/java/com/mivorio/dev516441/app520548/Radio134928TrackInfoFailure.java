/*
 * Runnable that removes the DIALOG_PROGRESS dialog and shows a long toast saying the track
 * information is unavailable.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134928TrackInfoFailure implements Runnable {
	
	final Radio134928 radio;

	Radio134928TrackInfoFailure(Radio134928 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio134928.DIALOG_PROGRESS);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
