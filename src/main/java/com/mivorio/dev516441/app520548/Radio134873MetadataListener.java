/*
 * Bridges a metadata load for one AudioItem to Radio134873: success calls showTrackInfo with the
 * item and data, and failure may record the message in lastBadHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134873MetadataListener implements MetadataTask.LoadListener {
	Radio134873MetadataListener(Radio134873 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackData) {
		this.owner.showTrackInfo(this.item, trackData);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// the message is only kept for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			this.owner.lastBadHtml = message;
		}
	}

	final AudioItem item;
	final Radio134873 owner;
}
