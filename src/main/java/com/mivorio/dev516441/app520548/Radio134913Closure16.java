package com.mivorio.dev516441.app520548;

final class Radio134913Closure16 implements TrackInfoListener {
	final Radio134913 radio;
	final AudioItem item;
	
	Radio134913Closure16(Radio134913 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo result) {
		this.radio.removeDialog(3);
		Radio134913.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if(result != null) {
			this.radio.trackInfoArtist = result.artist;
			this.radio.trackInfoAlbum = result.album;
			this.radio.trackInfoYear = result.year;
		} else {
			// Don't show the previous artist, album, or year when no
			// result was obtained
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio134913.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio134913.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
