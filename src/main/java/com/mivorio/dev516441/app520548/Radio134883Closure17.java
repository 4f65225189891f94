package com.mivorio.dev516441.app520548;

final class Radio134883Closure17 implements Runnable
{
    final AudioItem item;
    final Radio134883 radio;
    
    Radio134883Closure17(Radio134883 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
    	radio.removeDialog(3);
    	Radio134883.access$5200(radio);
    	Radio134883.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio134883.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
