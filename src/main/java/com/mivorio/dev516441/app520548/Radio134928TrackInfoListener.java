/*
 * Applies a finished tag look-up for one AudioItem to the activity. It removes DIALOG_PROGRESS,
 * clears pendingTrackItem and trackInfoTask, and fills the title and description from the item and
 * the tag fields from the result. It then opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134928TrackInfoListener implements TrackInfoListener {

	final Radio134928 radio;
	final AudioItem item;

	Radio134928TrackInfoListener(Radio134928 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(Radio134928.DIALOG_PROGRESS);
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = this.item.title;
		// When the result is null, the three tag fields become empty strings, so the dialog still
		// opens with just the title and description.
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
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(Radio134928.DIALOG_TRACK_INFO);
	}
}
