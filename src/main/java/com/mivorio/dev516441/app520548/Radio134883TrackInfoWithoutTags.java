/*
 * Copies an AudioItem's title and description into Radio134883's track fields, blanks artist,
 * album, year and shoutcast, and clears gettingTrackItem and trackInfoTask. It then removes dialog
 * 3 and shows dialog 2 after every field is set.
 */
package com.mivorio.dev516441.app520548;

final class Radio134883TrackInfoWithoutTags implements Runnable
{
    final AudioItem item;
    final Radio134883 radio;
    
    Radio134883TrackInfoWithoutTags(Radio134883 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
    	radio.removeDialog(3);
    	radio.gettingTrackItem = null;
    	radio.trackInfoTask = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // The scroll offset restarts at 0 for each track shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
