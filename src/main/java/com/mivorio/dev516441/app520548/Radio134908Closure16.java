package com.mivorio.dev516441.app520548;

final class Radio134908Closure16 implements TrackInfoListener {
	final Radio134908 radio;
	final AudioItem item;

	Radio134908Closure16(Radio134908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.mivorio.dev516441.app520548.TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio134908.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio134908.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio134908.access$5400(radio);
		radio.showDialog(2);
	}
}
