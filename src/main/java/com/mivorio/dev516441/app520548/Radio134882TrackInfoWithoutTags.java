/*
 * Opens dialog 2 on Radio134882 using only the AudioItem's title and description, after removing
 * dialog 3 and clearing pendingTrack and currentTask.
 */
package com.mivorio.dev516441.app520548;

final class Radio134882TrackInfoWithoutTags implements Runnable {
    final Radio134882 radio;
    final AudioItem item;

    Radio134882TrackInfoWithoutTags(Radio134882 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTrack = null;
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        // This path has no TrackInfo, so artist, album, year and shoutcast are set to empty
        // strings.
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
