/*
 * Finishes a track-info lookup for one AudioItem on a Radio134907. It removes dialog 3 and clears
 * trackInfoItem and trackInfoTask. It copies the item's title and description, plus any loaded
 * artist, album and year, into the radio, then opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134907TrackInfoListener implements com.mivorio.dev516441.app520548.TrackInfoListener {
    final com.mivorio.dev516441.app520548.Radio134907 outer;
    final com.mivorio.dev516441.app520548.AudioItem item;

    Radio134907TrackInfoListener(com.mivorio.dev516441.app520548.Radio134907 radio, com.mivorio.dev516441.app520548.AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(com.mivorio.dev516441.app520548.TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier track never
        // appear beside this item's title.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoTask = null;
        // showDialog comes last, after every field has been set, so code run by it reads this
        // item's values and a scroll offset of 0.
        outer.showDialog(2);
    }
}
