package com.mivorio.dev516441.app520548;

import android.widget.Toast;

final class Radio134874Closure18
	implements Runnable
{
	
	Radio134874Closure18(Radio134874 radio_134874)
	{
		radio = radio_134874;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio134874 radio;
}
