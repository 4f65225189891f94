package com.mivorio.dev516441.app520548;

/**
 * Passes downloaded track metadata to the radio activity and
 * remembers the returned HTML when loading fails.
 */
final class Radio134877MetadataListener implements MetadataTask.LoadListener {

	// reference to the radio (outer class)
	final Radio134877 that;
	
	// item we are downloading info for
	final AudioItem item;
	
	/**
	 * Construct object to show track info once it is downloaded.
	 * 
	 * @param that reference to the outer radio class
	 * @param item the item we are downloading info for
	 */
	Radio134877MetadataListener(Radio134877 that, AudioItem item) {
		this.that = that;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata data) {

		// Uses the item captured at construction.
		that.showTrackInfo(item, data);

	}

	@Override
	public final void onError(final String errorHtml, int errorId) {
		// Only codes -3 and -1 keep the html; other codes leave lastBadHtml from an earlier
		// failure in place.
		if (errorId == -3 ||
				errorId == -1) {
			
			that.lastBadHtml = errorHtml;
		}
	}

}
