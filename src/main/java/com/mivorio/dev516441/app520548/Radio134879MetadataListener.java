/*
 * Links a metadata load for one AudioItem to Radio134879: success calls showTrackInfo, and an
 * error with code -3 or -1 keeps the lastBadHtml argument.
 */
package com.mivorio.dev516441.app520548;

final class Radio134879MetadataListener implements MetadataTask.LoadListener {
	final Radio134879 radio;
	final AudioItem item;

	Radio134879MetadataListener(final Radio134879 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		this.radio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String lastBadHtml, final int result) {
		// Any other result leaves the stored value unchanged.
		if (result == -3 || result == -1) {
			this.radio.lastBadHtml = lastBadHtml;
		}
	}
}
