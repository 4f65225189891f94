/*
 * Completes a track-info lookup on a Radio134908. It removes PROGRESS_DIALOG and clears
 * pendingTrackItem and trackInfoTask. It fills the track-info fields from the AudioItem and the
 * optional TrackInfo, then shows TRACK_INFO_DIALOG.
 */
package com.mivorio.dev516441.app520548;

final class Radio134908TrackInfoListener implements TrackInfoListener {
	final Radio134908 radio;
	final AudioItem item;

	Radio134908TrackInfoListener(Radio134908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(com.mivorio.dev516441.app520548.TrackInfo trackInfo) {
		radio.removeDialog(Radio134908.PROGRESS_DIALOG);
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// With a null TrackInfo, artist, album and year become "" instead of keeping the previous
		// track's text.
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
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(Radio134908.TRACK_INFO_DIALOG);
	}
}
