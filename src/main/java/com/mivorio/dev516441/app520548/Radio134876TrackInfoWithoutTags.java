/*
 * Removes dialog 3, clears pendingItem and pendingTask, then fills Radio134876's track fields and
 * opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

/**
 * Shows the track info dialog with the item's own title and description.
 */
final class Radio134876TrackInfoWithoutTags implements Runnable {
	final Radio134876 radio;
	final AudioItem item;
	
	Radio134876TrackInfoWithoutTags(Radio134876 radio2, AudioItem item2) {
		radio = radio2;
		item = item2;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingItem = null;
		radio.pendingTask = null;
		
		radio.trackInfoTitle = item.title;
		// With no TrackInfo on this path, artist, album, year and shoutcast are all set to empty
		// strings.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
