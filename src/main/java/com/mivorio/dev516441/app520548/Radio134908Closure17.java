package com.mivorio.dev516441.app520548;

final class Radio134908Closure17 implements Runnable {
	final Radio134908 radio;
	final AudioItem item;

	Radio134908Closure17(Radio134908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio134908.access$5200(radio);
		Radio134908.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio134908.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
