package com.mivorio.dev516441.app520548;

/**
 * Callback listener that shows the track info dialog.
 */
final class Radio134876Closure16 implements TrackInfoListener {
	final Radio134876 radio;
	final AudioItem item;
	
	Radio134876Closure16(Radio134876 radio2, AudioItem item2) {
		radio = radio2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio134876.access$5200(radio);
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
		Radio134876.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio134876.access$5400(radio);
		radio.showDialog(2);
	}
}
