/*
 * Handles a failed track info request by removing dialog 3 from Radio134879 and showing a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134879TrackInfoFailure implements Runnable {
	final Radio134879 radio;

	Radio134879TrackInfoFailure(final Radio134879 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
