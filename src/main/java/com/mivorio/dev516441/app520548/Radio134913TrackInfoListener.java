/*
 * Completes a track-info lookup on a Radio134913. It removes DIALOG_GETTING_TRACK_INFO and clears
 * pendingItem and pendingTask. It fills title, artist, album, year, shoutcast and description from
 * the AudioItem and optional TrackInfo, then shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134913TrackInfoListener implements TrackInfoListener {
	final Radio134913 radio;
	final AudioItem item;
	
	Radio134913TrackInfoListener(Radio134913 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		this.radio.removeDialog(Radio134913.DIALOG_GETTING_TRACK_INFO);
		this.radio.pendingItem = null;
		this.radio.title = this.item.title;
		if(result != null) {
			this.radio.artist = result.artist;
			this.radio.album = result.album;
			this.radio.year = result.year;
		} else {
			// Don't show the previous artist, album, or year when no
			// result was obtained
			this.radio.artist = "";
			this.radio.album = "";
			this.radio.year = "";
		}
		this.radio.shoutcast = "";
		this.radio.description = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTask = null;
		// Shown only after every field and the scroll offset have been reset, so it opens with
		// this item's data.
		this.radio.showDialog(Radio134913.DIALOG_TRACK_INFO);
	}
}
