/*
 * Runnable that shows track information built only from the AudioItem's own title and description,
 * with artist, album, year and the shoutcast field set to empty strings. It closes dialog 3,
 * clears the activity's pending item and task references, resets the scroll position and opens
 * dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134927TrackInfoWithoutTags
	implements Runnable
{
    final Radio134927 radio;
    final AudioItem item;

    Radio134927TrackInfoWithoutTags(Radio134927 radio1, AudioItem audioitem)
    {
		radio = radio1;
        item = audioitem;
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
