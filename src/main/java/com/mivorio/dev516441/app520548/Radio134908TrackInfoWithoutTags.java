/*
 * Opens TRACK_INFO_DIALOG on a Radio134908 for an item that has only its title and description.
 * Every other text field is emptied, and the pending item and task are cleared first.
 */
package com.mivorio.dev516441.app520548;

final class Radio134908TrackInfoWithoutTags implements Runnable {
	final Radio134908 radio;
	final AudioItem item;

	Radio134908TrackInfoWithoutTags(Radio134908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// PROGRESS_DIALOG is removed before the fields change, and TRACK_INFO_DIALOG is shown only
		// after all of them are set.
		radio.removeDialog(Radio134908.PROGRESS_DIALOG);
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
		radio.showDialog(Radio134908.TRACK_INFO_DIALOG);
	}
}
