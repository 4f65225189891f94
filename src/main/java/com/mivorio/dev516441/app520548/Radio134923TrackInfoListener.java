/*
 * Handles a loaded TrackInfo for one AudioItem on a Radio134923. It removes dialog 3 and clears
 * pendingItem and pendingTask. It sets title and description from the item and artist, album and
 * year from the TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134923TrackInfoListener implements TrackInfoListener {
    final Radio134923 radio;
    final AudioItem item;

    Radio134923TrackInfoListener(Radio134923 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo gives empty strings for artist, album and year. Both branches overwrite
        // all three, so nothing from an earlier track survives.
        if (info == null) {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        } else {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTask = null;
        this.radio.showDialog(2);
        return;
    }
}
