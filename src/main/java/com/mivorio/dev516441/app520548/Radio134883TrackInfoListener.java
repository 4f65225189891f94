/*
 * Turns a loaded TrackInfo for one AudioItem into Radio134883's track fields, clears
 * gettingTrackItem and trackInfoTask, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134883TrackInfoListener implements TrackInfoListener
{
    final AudioItem item;
    final Radio134883 radio;
    
    Radio134883TrackInfoListener(Radio134883 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
    	radio.removeDialog(3);
    	radio.gettingTrackItem = null;
        // Both branches copy the item's title; only artist, album and year depend on info, and
        // they become empty strings when it is null.
        if(info != null)
        {
        	radio.trackTitle = item.title;
        	radio.trackArtist = info.artist;
        	radio.trackAlbum = info.album;
        	radio.trackYear = info.year;
        } else
        {
        	radio.trackTitle = item.title;
        	radio.trackArtist = "";
        	radio.trackAlbum = "";
        	radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
