/*
 * Forwards metadata loaded for one AudioItem to Radio134903.showTrackInfo. On error, only codes -3
 * and -1 keep the response body in lastBadHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134903MetadataListener implements MetadataTask.LoadListener {
	final Radio134903 outer;
	final AudioItem item;

	Radio134903MetadataListener(Radio134903 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String responseBody, int code) {
		if ((code == -3) || (code == -1)) {
			outer.lastBadHtml = responseBody;
		}
	}
}
