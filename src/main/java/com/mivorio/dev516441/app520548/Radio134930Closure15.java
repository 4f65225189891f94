package com.mivorio.dev516441.app520548;

final class Radio134930Closure15 implements MetadataTask.LoadListener {
	final Radio134930 activity;
	final AudioItem item;
	
	Radio134930Closure15(Radio134930 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Radio134930.access$3100(this.activity, this.item, metadata);
	}

	@Override
	public final void onLoadFailed(String response, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastBadHtml = response;
		}

	}

}
