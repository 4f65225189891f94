/*
 * Opens dialog 2 on Radio134874 with only the AudioItem's title and description, after removing
 * dialog 3 and clearing pendingTrackItem and trackInfoTask.
 */
package com.mivorio.dev516441.app520548;

final class Radio134874TrackInfoWithoutTags
	implements Runnable
{
	
	Radio134874TrackInfoWithoutTags(Radio134874 radio_134874, AudioItem audioitem)
	{
		radio = radio_134874;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// No TrackInfo is available here, so the tag fields are emptied.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio134874 radio;
	private final AudioItem item;
}
