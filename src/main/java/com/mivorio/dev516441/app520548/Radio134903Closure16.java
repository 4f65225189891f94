package com.mivorio.dev516441.app520548;

final class Radio134903Closure16 implements TrackInfoListener {
	final Radio134903 outer;
	final AudioItem item;

	Radio134903Closure16(Radio134903 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio134903.access$5200(outer);

		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Radio134903.access$5000(outer);

		outer.showingTrackInfo = true;
		Radio134903.access$5400(outer);
		outer.showDialog(2);
	}
}
