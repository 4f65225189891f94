package com.mivorio.dev516441.app520548;

final class Radio134874Closure16
	implements TrackInfoListener
{
	
	Radio134874Closure16(Radio134874 radio_134874, AudioItem audioitem)
	{
		radio = radio_134874;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio134874.access$5200(radio);
		radio.trackInfoTitle = item.title;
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
		Radio134874.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio134874.access$5400(radio);
		radio.showDialog(2);
	}

	private final Radio134874 radio;
	private final AudioItem item;
}
