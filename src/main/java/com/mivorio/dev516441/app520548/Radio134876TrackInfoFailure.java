/*
 * When a track info request fails, removes dialog 3 from Radio134876 and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134876TrackInfoFailure implements Runnable {
	final Radio134876 radio;
	
	Radio134876TrackInfoFailure(Radio134876 radio2) {
		radio = radio2;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
