package com.mivorio.dev516441.app520548;

final class Radio134928Closure16 implements TrackInfoListener {

	final Radio134928 radio;
	final AudioItem item;

	Radio134928Closure16(Radio134928 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio134928.access$5200(radio);
		radio.trackInfoTitle = this.item.title;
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
		radio.trackInfoDescription = this.item.description;
		Radio134928.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio134928.access$5400(radio);
		radio.showDialog(2);
	}
}
