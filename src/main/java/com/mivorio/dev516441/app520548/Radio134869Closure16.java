package com.mivorio.dev516441.app520548;

final class Radio134869Closure16 implements TrackInfoListener {
	final Radio134869 outer;
	final AudioItem item;

	Radio134869Closure16(Radio134869 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoRetrieved(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Radio134869.access$5200(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Radio134869.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		Radio134869.access$5400(this.outer);
		this.outer.showDialog(2);

	}
}
