/*
 * On a failed track info request, removes dialog 3 from Radio134873 and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134873TrackInfoFailure implements Runnable {
	Radio134873TrackInfoFailure(Radio134873 radio) {
		this.owner = radio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio134873 owner;
}
