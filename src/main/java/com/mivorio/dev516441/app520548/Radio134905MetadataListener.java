/*
 * Forwards metadata loaded for one AudioItem to Radio134905.showTrackInfo. Response codes -3 and
 * -1 store the HTML in lastHtml, and other codes are ignored.
 */
package com.mivorio.dev516441.app520548;

final class Radio134905MetadataListener implements MetadataTask.LoadListener {
	final Radio134905 radio;
	final AudioItem item;
	Radio134905MetadataListener(Radio134905 r, AudioItem aud) {
		radio = r;
		item = aud;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		if ((responseCode == -3) || (responseCode == -1)) {
			radio.lastHtml = html;
		}
	}
}
