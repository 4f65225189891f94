/*
 * Runnable that clears trackInfoItem and trackInfoTask and sets Radio134887's track title and
 * description from the AudioItem, with artist, album, year and shoutcast left empty. It resets the
 * scroll to 0 and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134887TrackInfoWithoutTags implements Runnable
{
	final Radio134887 radio;
	final AudioItem item;
	
	Radio134887TrackInfoWithoutTags(Radio134887 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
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
		radio.showDialog(2);
	}
}
