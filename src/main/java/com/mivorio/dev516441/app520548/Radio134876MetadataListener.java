/*
 * Forwards metadata for one AudioItem to Radio134876.showTrackInfo, and on error keeps the
 * lastBadHtml argument in the radio's field of that name.
 */
package com.mivorio.dev516441.app520548;

/**
 * Callback listener for stream info requests.
 */
final class Radio134876MetadataListener implements MetadataTask.LoadListener {
	final Radio134876 radio;
	final AudioItem item;
	
	Radio134876MetadataListener(Radio134876 radio2, AudioItem item2) {
		radio = radio2;
		item = item2;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackData) {
		radio.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(final String lastBadHtml, final int errorCode) {
		// Only codes -3 and -1 overwrite it; other codes keep the old value.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = lastBadHtml;
		}
	}
}
