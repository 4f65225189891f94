package com.mivorio.dev516441.app520548;

final class Radio134927TrackInfoListener 
	implements TrackInfoListener
{
	final Radio134927 radio;
	final AudioItem item;

	Radio134927TrackInfoListener(Radio134927 radio1, AudioItem audioitem)
    {
		radio = radio1;
        item = audioitem;
    }

	@Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio134927.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio134927.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio134927.access$5400(radio);
        radio.showDialog(2);
    }
}
