/*
 * Completes a track info request for one AudioItem on Radio134872: it removes dialog 3, clears
 * trackInfoItem and trackInfoTask, copies the item's title and description and the TrackInfo's
 * artist, album and year, then shows dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134872TrackInfoListener implements TrackInfoListener
{
	final Radio134872 activity;
	final AudioItem item;
	
	/**
	 * Creates the listener.
	 *
	 * @param radioActivity The current activity.
	 * @param item The item whose track info is shown.
	 */
	Radio134872TrackInfoListener(Radio134872 radioActivity, AudioItem item)
	{
		activity = radioActivity;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackTitle = item.title;
		// When info is null the tag fields fall back to empty strings, so the dialog still opens.
		if (info != null)
		{
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}	
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
