package com.mivorio.dev516441.app520548;

final class Radio134872TrackInfoWithoutTags implements Runnable
{
	final Radio134872 activity;
	final AudioItem item;
	
	/**
	 * Creates the runnable.
	 *
	 * @param radioActivity The current activity.
	 * @param audioItem The item whose track info is shown.
	 */
	Radio134872TrackInfoWithoutTags(Radio134872 radioActivity, AudioItem audioItem)
	{
		activity = radioActivity;
		item = audioItem;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run()
	{
		// Same end state as the track info listener given null info; only title and description
		// come from the item.
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Shown after all fields are set.
		activity.showDialog(2);
	}

}
