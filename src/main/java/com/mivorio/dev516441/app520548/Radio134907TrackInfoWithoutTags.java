/*
 * Shows track info for an AudioItem on a Radio134907 without any loaded tags. When run, it removes
 * dialog 3, drops the pending item and task, and opens dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev516441.app520548;

final class Radio134907TrackInfoWithoutTags implements Runnable {
    final com.mivorio.dev516441.app520548.Radio134907 outer;
    final com.mivorio.dev516441.app520548.AudioItem item;

    Radio134907TrackInfoWithoutTags(com.mivorio.dev516441.app520548.Radio134907 radio, com.mivorio.dev516441.app520548.AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings rather than left alone, so
        // nothing from a previous track carries over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
