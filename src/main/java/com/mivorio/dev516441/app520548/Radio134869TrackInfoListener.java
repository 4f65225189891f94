/*
 * Fills Radio134869's track fields from one AudioItem and its loaded TrackInfo, then replaces
 * dialog 3 with dialog 2, setting infoItem and infoTask to null on the way.
 */
package com.mivorio.dev516441.app520548;

final class Radio134869TrackInfoListener implements TrackInfoListener {
	final Radio134869 outer;
	final AudioItem item;

	Radio134869TrackInfoListener(Radio134869 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.infoItem = null;
		this.outer.trackTitle = this.item.title;
		// With a null TrackInfo, artist, album and year become empty strings; title and
		// description always come from the item.
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.scrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.infoTask = null;
		this.outer.showDialog(2);

	}
}
