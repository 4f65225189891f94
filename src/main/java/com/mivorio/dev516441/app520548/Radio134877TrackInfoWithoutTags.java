package com.mivorio.dev516441.app520548;

/** 
 * This class shows the track info dialog using only the item's
 * own title and description.
 */
final class Radio134877TrackInfoWithoutTags implements Runnable {

	// reference to the outer radio class
	final Radio134877 that;
	
	// the item we are getting the title for
	final AudioItem item;
	
	Radio134877TrackInfoWithoutTags(Radio134877 that, AudioItem item) {
		this.that = that;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same end state as the track info listener given null info; only title and description
		// come from the item.
		that.removeDialog(3);
		that.pendingItem = null;
		that.infoTask = null;
		that.trackInfoTitle = item.title;
		that.trackInfoArtist = "";
		that.trackInfoAlbum = "";
		that.trackInfoYear = "";
		that.trackInfoShoutcast = "";
		that.trackInfoDescription = item.description;
		that.trackInfoScrollY = 0;
		that.showingTrackInfo = true;
		that.showDialog(2);
	}

}
