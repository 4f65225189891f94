/*
 * Shows dialog 2 on Radio134869 using only the AudioItem's title and description, after removing
 * dialog 3 and clearing infoItem and infoTask.
 */
package com.mivorio.dev516441.app520548;

final class Radio134869TrackInfoWithoutTags implements Runnable {
	final Radio134869 outer;
	final AudioItem item;

	Radio134869TrackInfoWithoutTags(Radio134869 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.infoItem = null;
		this.outer.infoTask = null;
		this.outer.trackTitle = this.item.title;
		// This path has no TrackInfo, so artist, album, year and shoutcast are all set to empty
		// strings.
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.scrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
