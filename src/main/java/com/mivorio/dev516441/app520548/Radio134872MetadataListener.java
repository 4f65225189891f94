package com.mivorio.dev516441.app520548;

final class Radio134872MetadataListener implements MetadataTask.LoadListener
{
	/**
	 * Fixed at construction, so results always go to the item given here.
	 */
	final Radio134872 activity;
	final AudioItem item;
	
	/**
	 * Creates the listener.
	 *
	 * @param radioActivity The current activity.
	 * @param audioItem The item whose metadata is loaded.
	 */
	Radio134872MetadataListener(Radio134872 radioActivity, AudioItem audioItem)
	{
		activity = radioActivity;
		item = audioItem;
	}

	/**
	 * Called once the track metadata has been loaded.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * Called when there was an error loading the data.
	 *
	 * @param html The HTML that was loaded.
	 * @param error The error code.
	 */
	@Override
	public final void onError(String html, int error)
	{
		// Only codes -3 and -1 store the html; other codes keep whatever lastBadHtml already held.
		if (error == -3 ||
				error == -1)
		{
			activity.lastBadHtml = html;
		}
	}

}
