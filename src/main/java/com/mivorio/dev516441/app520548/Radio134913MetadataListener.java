/*
 * Forwards a metadata result for one AudioItem to the Radio134913's showTrackInfo. On failure it
 * stores the string argument in lastBadHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev516441.app520548;

final class Radio134913MetadataListener implements MetadataTask.LoadListener {

	final Radio134913 radio;
	final AudioItem item;

	Radio134913MetadataListener(Radio134913 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata meta) {
		this.radio.showTrackInfo(this.item, meta);
	}

	@Override
	public final void onError(String expected, int codeFound) {
		if(codeFound == -3 || codeFound == -1) {
			this.radio.lastBadHtml = expected;
		}
	}
}
