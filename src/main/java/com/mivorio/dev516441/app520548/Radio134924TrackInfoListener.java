/*
 * Completes a track-info lookup on a Radio134924. It removes DIALOG_GETTING_TRACK_INFO and clears
 * trackInfoItem and trackInfoTask. It fills the fields from the AudioItem and the optional
 * TrackInfo, then shows DIALOG_SHOW_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134924TrackInfoListener implements TrackInfoListener
{

	final Radio134924 radio;
	final AudioItem item;

	Radio134924TrackInfoListener(Radio134924 radio1, AudioItem audioitem)
	{
		super();
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		radio.removeDialog(Radio134924.DIALOG_GETTING_TRACK_INFO);
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// When TrackInfo is null, artist, album and year are set to "" so the previous track's
		// values are cleared.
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
		radio.showDialog(Radio134924.DIALOG_SHOW_TRACK_INFO);
	}
}
