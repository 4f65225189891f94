/*
 * Routes a metadata load for one AudioItem back to its Radio134908. A success goes to
 * showTrackInfo, and only error codes -3 and -1 keep their error string.
 */
package com.mivorio.dev516441.app520548;

final class Radio134908MetadataListener implements MetadataTask.LoadListener {
	final Radio134908 radio;
	final AudioItem item;

	Radio134908MetadataListener(Radio134908 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackData) {
		radio.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
