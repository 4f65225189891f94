/*
 * Runnable that removes dialog 3 from Radio134905 and shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134905TrackInfoFailure implements Runnable {
	final Radio134905 radio;
	Radio134905TrackInfoFailure(Radio134905 r) {
		radio = r;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
