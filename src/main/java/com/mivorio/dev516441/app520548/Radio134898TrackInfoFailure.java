/*
 * Runnable that closes Radio134898's waiting dialog and shows a long unable_to_get_track_info
 * toast; track fields stay as they were.
 */
package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134898TrackInfoFailure implements Runnable {
	final Radio134898 outer;
	
	Radio134898TrackInfoFailure(Radio134898 radio) {
		outer = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the waiting dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
