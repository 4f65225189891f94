/*
 * Runnable that removes Radio134903's DIALOG_PROGRESS dialog and shows a long toast with the
 * unable_to_get_track_info message, leaving track fields unchanged.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134903TrackInfoFailure implements Runnable {
	final Radio134903 outer;

	Radio134903TrackInfoFailure(Radio134903 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(Radio134903.DIALOG_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
