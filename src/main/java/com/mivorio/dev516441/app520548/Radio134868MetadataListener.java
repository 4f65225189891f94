package com.mivorio.dev516441.app520548;

/**
 * A callback to get/return results from getting metadata off a stream.
 */
final class Radio134868MetadataListener implements MetadataTask.LoadListener {

	@SuppressWarnings("ThisEscapedInObjectConstruction")
	Radio134868MetadataListener(Radio134868 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	/**
	 * Call back when metadata is retrieved.
	 * @param metadata The metadata retrieved.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Loaded metadata goes straight to showTrackInfo together with the item this listener was
		// created for.
		radio.showTrackInfo(audioItem, metadata);
	}

	/**
	 * Call back when metadata retrieve fails; remembers the url for codes -3 and -1.
	 * @param url the url that failed.
	 * @param responseCode the failure code.
	 */
	@Override
	public final void onError(String url, int responseCode) {
		// Any other code leaves lastBadUrl holding whatever an earlier failure stored.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadUrl = url;
		}
	}

	private final Radio134868 radio;
	private final AudioItem audioItem;
}
