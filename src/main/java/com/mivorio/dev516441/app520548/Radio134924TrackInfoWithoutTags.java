/*
 * Shows DIALOG_SHOW_TRACK_INFO on a Radio134924 using only the AudioItem's title and description.
 * The pending item and task are cleared, and the other text fields are emptied.
 */
package com.mivorio.dev516441.app520548;

final class Radio134924TrackInfoWithoutTags
	implements Runnable
{

	final Radio134924 radio;
	final AudioItem item;

	Radio134924TrackInfoWithoutTags(Radio134924 radio1, AudioItem audioitem)
	{
		super();
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Removed before the fields change. DIALOG_SHOW_TRACK_INFO is shown only once every field
		// is assigned.
		radio.removeDialog(Radio134924.DIALOG_GETTING_TRACK_INFO);
		radio.trackInfoItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio134924.DIALOG_SHOW_TRACK_INFO);
	}
}
