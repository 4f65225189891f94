/*
 * Shows track info for an AudioItem on a Radio134905 using only the item's own title and
 * description. When run, it removes dialog 3, clears the pending item and task, blanks the other
 * text fields and opens TRACK_INFO_DIALOG.
 */
package com.mivorio.dev516441.app520548;

final class Radio134905TrackInfoWithoutTags implements Runnable {
	final Radio134905 radio;
	final AudioItem item;
	Radio134905TrackInfoWithoutTags(Radio134905 r, AudioItem aud) {
		radio = r;
		item = aud;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio134905.TRACK_INFO_DIALOG);
	}
}
