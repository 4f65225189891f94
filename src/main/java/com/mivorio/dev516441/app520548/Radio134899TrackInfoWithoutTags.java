/*
 * Runnable that shows Radio134899's track info with no tag data. Title and description come from
 * the AudioItem, artist, album, year and shoutcast are set to empty, trackInfoItem and
 * trackInfoTask are cleared, and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev516441.app520548;

final class Radio134899TrackInfoWithoutTags implements Runnable {
    final Radio134899 owner;
    final AudioItem item;

    Radio134899TrackInfoWithoutTags(final Radio134899 radio, final AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
