/*
 * Copies one AudioItem's title and description and a loaded TrackInfo's tags into Radio134876,
 * clears pendingItem and pendingTask, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev516441.app520548;

/**
 * Callback listener that shows the track info dialog.
 */
final class Radio134876TrackInfoListener implements TrackInfoListener {
	final Radio134876 radio;
	final AudioItem item;
	
	Radio134876TrackInfoListener(Radio134876 radio2, AudioItem item2) {
		radio = radio2;
		item = item2;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year as empty strings.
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
		radio.pendingTask = null;
		radio.showDialog(2);
	}
}
