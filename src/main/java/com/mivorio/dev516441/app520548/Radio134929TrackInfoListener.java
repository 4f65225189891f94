/*
 * Copies a tag look-up result for one AudioItem into the outer activity. It removes dialog 3,
 * clears pendingTrackItem and currentTrackTask, fills the title and description from the item and
 * the artist, album and year from the tags. Finally it opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134929TrackInfoListener
        implements TrackInfoListener {
    final Radio134929 outer;
    final AudioItem item;

    Radio134929TrackInfoListener(Radio134929 radio134929, AudioItem audioItem) {
        outer = radio134929;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null result yields empty strings for the three tag fields, so the dialog opens either
        // way.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The task reference is dropped here, because the look-up it ran has delivered its result.
        outer.currentTrackTask = null;
        outer.showDialog(2);
    }
}
