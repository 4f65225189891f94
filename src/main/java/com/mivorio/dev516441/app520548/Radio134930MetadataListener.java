/*
 * Relays a metadata look-up for one AudioItem to the activity: loaded metadata is passed with the
 * item to showTrackInfo.
 */
package com.mivorio.dev516441.app520548;

final class Radio134930MetadataListener implements MetadataTask.LoadListener {
	final Radio134930 activity;
	final AudioItem item;
	
	Radio134930MetadataListener(Radio134930 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// Only errorCode -3 or -1 stores the response in lastBadHtml; every other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = response;
		}

	}

}
