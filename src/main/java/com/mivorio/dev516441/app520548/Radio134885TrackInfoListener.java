/*
 * Callback for a finished track-info lookup. It copies title and description from the AudioItem
 * and artist, album and year from the TrackInfo into Radio134885. It then clears
 * pendingTrackInfoItem and infoTask and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev516441.app520548;

final class Radio134885TrackInfoListener implements TrackInfoListener {
    final Radio134885 radio;
    final AudioItem item;

    Radio134885TrackInfoListener(Radio134885 inRadio, AudioItem inItem) {
        radio = inRadio;
        item = inItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // When trackInfo is null, the three tag fields become empty strings, so dialog 2 still
        // opens with a title and description.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
