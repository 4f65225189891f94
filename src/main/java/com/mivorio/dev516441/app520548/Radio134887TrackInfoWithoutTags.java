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
		Radio134887.access$5200(radio);
		Radio134887.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio134887.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
