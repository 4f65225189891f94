/*
 * Opens dialog 2 on Radio134873 for an AudioItem without any TrackInfo, after removing dialog 3
 * and clearing pendingTrackItem and trackInfoTask.
 */
package com.mivorio.dev516441.app520548;

final class Radio134873TrackInfoWithoutTags implements Runnable {
	Radio134873TrackInfoWithoutTags(Radio134873 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// Every tag field is emptied here; only title and description carry item data.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final AudioItem item;
	final Radio134873 owner;
}
