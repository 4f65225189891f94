/*
 * Writes a completed track-info lookup into Radio134899, taking title and description from the
 * AudioItem and artist, album and year from the TrackInfo. It clears trackInfoItem and
 * trackInfoTask, resets the scroll to 0, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134899TrackInfoListener implements TrackInfoListener {
    final Radio134899 owner;
    final AudioItem item;

    Radio134899TrackInfoListener(final Radio134899 radio, final AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // When info is null, the three tag fields are set to empty strings, so dialog 2 still
        // opens without tag data.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
