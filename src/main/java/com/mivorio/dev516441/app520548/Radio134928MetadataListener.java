/*
 * Routes a metadata look-up for one AudioItem back to the activity. Loaded metadata goes to
 * showTrackInfo together with the item.
 */
package com.mivorio.dev516441.app520548;

final class Radio134928MetadataListener implements MetadataTask.LoadListener {
	
	final Radio134928 radio;
	final AudioItem item;

	Radio134928MetadataListener(Radio134928 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String songTitle, int streamId) {
		// Only codes -3 and -1 keep the string in lastBadHtml; any other code leaves it unchanged.
		if (streamId == -3 || streamId == -1) {
			this.radio.lastBadHtml = songTitle;
		}
	}
}
