/*
 * Writes a tag look-up result for one AudioItem into the activity's track-information fields. It
 * removes dialog 3, clears pendingTrackInfoItem and trackInfoTask, and takes the title and
 * description from the item and the artist, album and year from the tags. It then opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio263612TrackInfoListener
implements TrackInfoListener {
    final Radio263612 radio;
    final AudioItem audioItem;

    Radio263612TrackInfoListener(Radio263612 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        // For a null result the three tag fields are set to empty strings, so the display code
        // never gets null from this path.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        this.radio.showDialog(2);
    }
}
