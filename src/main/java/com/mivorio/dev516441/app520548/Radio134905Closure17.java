package com.mivorio.dev516441.app520548;

final class Radio134905Closure17 implements Runnable {
	final Radio134905 radio;
	final AudioItem item;
	Radio134905Closure17(Radio134905 r, AudioItem aud) {
		radio = r;
		item = aud;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio134905.access$5200(radio);
		Radio134905.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio134905.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
