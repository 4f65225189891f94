/*
 * Fills Radio134887's trackInfo fields when a lookup completes. The title and description come
 * from the AudioItem, and artist, album and year come from the loaded TrackInfo. trackInfoItem and
 * trackInfoTask are cleared before dialog 2 is shown.
 */
package com.mivorio.dev516441.app520548;

final class Radio134887TrackInfoListener implements TrackInfoListener
{
	final Radio134887 radio;
	final AudioItem item;
	
	Radio134887TrackInfoListener(Radio134887 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo loadedTrackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;

		// A null result blanks those three fields rather than keeping older values.
		if (loadedTrackInfo != null) {
			radio.trackInfoArtist = loadedTrackInfo.artist;
			radio.trackInfoAlbum = loadedTrackInfo.album;
			radio.trackInfoYear = loadedTrackInfo.year;
		} else {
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
}
