/*
 * Turns a loaded TrackInfo for one AudioItem into Radio134874's track info fields, clears
 * pendingTrackItem and trackInfoTask, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134874TrackInfoListener
	implements TrackInfoListener
{
	
	Radio134874TrackInfoListener(Radio134874 radio_134874, AudioItem audioitem)
	{
		radio = radio_134874;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// For a null trackinfo, artist, album and year become empty strings and the dialog still
		// opens.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}

	private final Radio134874 radio;
	private final AudioItem item;
}
