package com.mivorio.dev516441.app520548;

final class Radio134920TrackInfoListener
    implements TrackInfoListener
{

    final Radio134920 radio;
    final AudioItem item;

    Radio134920TrackInfoListener(Radio134920 radio134920, AudioItem audioitem)
    {
        radio = radio134920;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio134920.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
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
        Radio134920.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio134920.access$5400(radio);
        radio.showDialog(2);
    }
}
