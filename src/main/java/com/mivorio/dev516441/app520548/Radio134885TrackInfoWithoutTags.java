/*
 * Runnable that shows Radio134885's track info with no tag data. Only title and description come
 * from the AudioItem, while artist, album, year and shoutcast are set to empty. The pending item
 * and task are cleared, and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev516441.app520548;

final class Radio134885TrackInfoWithoutTags implements Runnable {
    final Radio134885 radio;
    final AudioItem item;

    Radio134885TrackInfoWithoutTags(Radio134885 inRadio, AudioItem inItem) {
        radio = inRadio;
        item = inItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTrackInfoItem = null;
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
