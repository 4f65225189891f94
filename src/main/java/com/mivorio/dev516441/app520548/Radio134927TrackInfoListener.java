/*
 * Turns a finished tag look-up for one AudioItem into the activity's track-information state. It
 * closes dialog 3 and copies the title and description from the item and the artist, album and
 * year from the tags. It then clears the pending item and task references and opens dialog 2.
 */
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
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        // Every field is assigned before this call, because Activity builds or prepares the dialog
        // during showDialog.
        radio.showDialog(2);
    }
}
