/*
 * Receives the TrackInfo for one AudioItem and opens dialog 2 on Radio134879: it removes dialog 3,
 * clears trackInfoItem and infoTask, fills the trackInfo fields, and sets trackInfoShowing.
 */
package com.mivorio.dev516441.app520548;

final class Radio134879TrackInfoListener implements TrackInfoListener {
    final Radio134879 radio;
    final AudioItem item;

    Radio134879TrackInfoListener(final Radio134879 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // If info is null, artist, album and year become empty strings; title and description
        // always come from the item.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.infoTask = null;
        // This is called last so any dialog setup it runs sees the filled fields.
        this.radio.showDialog(2);
    }
}
