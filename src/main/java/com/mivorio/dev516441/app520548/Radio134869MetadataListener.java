/*
 * Forwards loaded metadata for one AudioItem to Radio134869.showTrackInfo and, on error, may keep
 * the given url in lastBadHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134869MetadataListener implements MetadataTask.LoadListener {
	final Radio134869 outer;
	final AudioItem item;

	Radio134869MetadataListener(Radio134869 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int errorMessageResId) {
		// Only codes -3 and -1 store the url; any other code changes nothing.
		if ((errorMessageResId == -3) || (errorMessageResId == -1))
			this.outer.lastBadHtml = url;
	}
}
