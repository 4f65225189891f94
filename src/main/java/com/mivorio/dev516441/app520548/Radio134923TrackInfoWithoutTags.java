/*
 * Opens dialog 2 on a Radio134923 for an AudioItem with only its title and description. When run,
 * it removes dialog 3 and clears pendingItem and pendingTask first.
 */
package com.mivorio.dev516441.app520548;

final class Radio134923TrackInfoWithoutTags implements Runnable {
    final Radio134923 radio;
    final AudioItem item;

    Radio134923TrackInfoWithoutTags(Radio134923 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null;
        this.radio.pendingTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Blanked explicitly so that artist, album, year and shoutcast from a previous lookup are
        // not shown with this item's title.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        return;
    }
}
