/*
 * Forwards metadata loaded for one AudioItem to Radio134898.showTrackInfo. Error codes -3 and -1
 * store the HTML in lastHtml, and other codes are ignored.
 */
package com.mivorio.dev516441.app520548;

final class Radio134898MetadataListener implements MetadataTask.LoadListener {
	final Radio134898 outer;
	final AudioItem item;
	
	Radio134898MetadataListener(Radio134898 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata m) {
		outer.showTrackInfo(item, m);
	}
	
	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			outer.lastHtml = html;
		}
	}
}
