package com.mivorio.dev516441.app520548;

/**
 * This class defines the method that is called when current track info gets loaded.
 */
final class Radio134877TrackInfoListener implements TrackInfoListener {
	
	/**
	 * This is the radio activity.
	 */
	final Radio134877 that;
	
	final AudioItem item;
	
	Radio134877TrackInfoListener(Radio134877 radio, AudioItem audioItem) {
		this.that = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		that.removeDialog(3);
		that.pendingItem = null;
		
		that.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with artist, album and year blank.
		if (info != null) {
			that.trackInfoArtist = info.artist;
			that.trackInfoAlbum = info.album;
			that.trackInfoYear = info.year;
		} else {
			that.trackInfoArtist = "";
			that.trackInfoAlbum = "";
			that.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call.
		that.trackInfoShoutcast = "";
		that.trackInfoDescription = item.description;
		
		that.trackInfoScrollY = 0;
		that.showingTrackInfo = true;
		that.infoTask = null;
		// Called last so the dialog reads the fields assigned above.
		that.showDialog(2);
	}

}
