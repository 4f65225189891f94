/*
 * Runnable that builds the track information from the AudioItem only. The title and description
 * come from the item, and artist, album, year and shoutcast are set to empty strings. It removes
 * dialog 3, clears pendingTrackInfoItem and trackInfoTask, resets the scroll to 0, marks the info
 * as showing and opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio263612TrackInfoWithoutTags
implements Runnable {
    final Radio263612 radio;
    final AudioItem audioItem;

    Radio263612TrackInfoWithoutTags(Radio263612 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
