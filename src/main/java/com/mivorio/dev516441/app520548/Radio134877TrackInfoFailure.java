package com.mivorio.dev516441.app520548;

import android.widget.Toast;

/** 
 * This class displays an error message when loading of metadata fails.
 */

final class Radio134877TrackInfoFailure implements Runnable {

	// reference to the outer radio class
	final Radio134877 that;

	Radio134877TrackInfoFailure(Radio134877 that) {
		this.that = that;
	}
	
	@Override
	public final void run() {
		// Drops dialog 3 and shows a long toast; pendingItem and infoTask stay set.
		that.removeDialog(3);
		Toast.makeText(
				that,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
