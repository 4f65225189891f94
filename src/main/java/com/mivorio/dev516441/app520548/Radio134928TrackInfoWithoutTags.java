/*
 * Runnable that opens DIALOG_TRACK_INFO without any tags: only the item's title and description
 * are filled, and the other text fields are set to empty. Before that, it removes DIALOG_PROGRESS,
 * clears pendingTrackItem and trackInfoTask, and resets the scroll position to 0.
 */
package com.mivorio.dev516441.app520548;

final class Radio134928TrackInfoWithoutTags implements Runnable {
	
	final Radio134928 radio;
	final AudioItem item;

	Radio134928TrackInfoWithoutTags(Radio134928 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio134928.DIALOG_PROGRESS);
		radio.pendingTrackItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio134928.DIALOG_TRACK_INFO);
	}
}
