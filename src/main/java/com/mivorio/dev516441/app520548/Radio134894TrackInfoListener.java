/*
 * Applies a finished track-info lookup to Radio134894, taking title and description from the
 * AudioItem and artist, album and year from the TrackInfo. pendingItem and infoTask are cleared
 * and the scroll is reset to 0. Then DIALOG_TRACK_INFO is shown in place of
 * DIALOG_GETTING_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134894TrackInfoListener
    implements TrackInfoListener
{

    Radio134894TrackInfoListener(Radio134894 radio1894, AudioItem audioitem)
    {
        radio = radio1894;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(Radio134894.DIALOG_GETTING_TRACK_INFO);
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackinfo still opens DIALOG_TRACK_INFO, with the three tag fields as empty
        // strings.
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
        radio.infoTask = null;
        radio.showDialog(Radio134894.DIALOG_TRACK_INFO);
    }

    final Radio134894 radio;
    final AudioItem item;
}
