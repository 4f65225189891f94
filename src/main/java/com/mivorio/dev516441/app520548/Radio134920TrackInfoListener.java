/*
 * Finishes a track-info lookup on a Radio134920. It removes dialog 3 and clears pendingTrackItem
 * and trackInfoTask. It fills the track-info fields from the AudioItem and the optional TrackInfo,
 * then opens dialog 2.
 */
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
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo yields empty artist, album and year rather than keeping whatever the
        // previous track left in those fields.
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
