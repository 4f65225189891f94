/*
 * Completes a track info request for one AudioItem on Radio134882: it removes dialog 3, clears
 * pendingTrack and currentTask, copies the item's title and description and the TrackInfo's tags,
 * then shows dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134882TrackInfoListener implements TrackInfoListener {
    final Radio134882 radio;
    final AudioItem item;

    Radio134882TrackInfoListener(Radio134882 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(com.mivorio.dev516441.app520548.TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year as empty strings.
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
        radio.currentTask = null;
        radio.showDialog(2);
    }
}
