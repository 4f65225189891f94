/*
 * Fills Radio134905's track fields from a finished lookup. Title and description come from the
 * AudioItem, and artist, album and year come from the TrackInfo, or are empty strings when it is
 * null. pendingItem and trackInfoTask are cleared before TRACK_INFO_DIALOG replaces dialog 3.
 */
package com.mivorio.dev516441.app520548;

final class Radio134905TrackInfoListener implements TrackInfoListener {
	final Radio134905 radio;
	final AudioItem item;
	Radio134905TrackInfoListener(Radio134905 r, AudioItem aud) {
		radio = r;
		item = aud;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		radio.removeDialog(3);
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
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
		radio.showDialog(Radio134905.TRACK_INFO_DIALOG);
	}
}
