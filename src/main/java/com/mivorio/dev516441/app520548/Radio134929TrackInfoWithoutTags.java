/*
 * Runnable that fills the outer activity's track-information fields from the AudioItem alone, with
 * the title and description from the item and empty strings for artist, album, year and shoutcast.
 * It closes dialog 3, clears pendingTrackItem and currentTrackTask, resets the scroll to 0 and
 * opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134929TrackInfoWithoutTags
        implements Runnable {
    final Radio134929 outer;
    final AudioItem item;

    Radio134929TrackInfoWithoutTags(Radio134929 radio134929, AudioItem audioItem) {
        outer = radio134929;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTrackItem = null;
        outer.currentTrackTask = null;
        outer.trackInfoTitle = item.title;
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
