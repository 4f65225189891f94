/*
 * Shows dialog 2 on Radio134879 for an AudioItem with no TrackInfo: it removes dialog 3, clears
 * trackInfoItem and infoTask, then fills the fields from the item alone.
 */
package com.mivorio.dev516441.app520548;

final class Radio134879TrackInfoWithoutTags implements Runnable {
    final Radio134879 radio;
    final AudioItem item;

    Radio134879TrackInfoWithoutTags(final Radio134879 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoItem = null;
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // All four tag fields are emptied since this path has nothing to read them from.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
