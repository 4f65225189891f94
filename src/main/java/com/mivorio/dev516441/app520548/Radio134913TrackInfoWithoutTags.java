/*
 * Shows DIALOG_TRACK_INFO on a Radio134913 for an AudioItem with only its title and description.
 * Pending item and task are cleared, and the other text fields are emptied.
 */
package com.mivorio.dev516441.app520548;

final class Radio134913TrackInfoWithoutTags implements Runnable {
	final Radio134913 radio;
	final AudioItem item;

	Radio134913TrackInfoWithoutTags(Radio134913 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(Radio134913.DIALOG_GETTING_TRACK_INFO);
		this.radio.pendingItem = null;
		this.radio.pendingTask = null;
		this.radio.title = this.item.title;
		// Set to "" rather than left alone, so a previous track's artist, album and year do not
		// remain.
		this.radio.artist = "";
		this.radio.album = "";
		this.radio.year = "";
		this.radio.shoutcast = "";
		this.radio.description = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(Radio134913.DIALOG_TRACK_INFO);
	}
}
