/*
 * Writes a finished track-info lookup into Radio134904, taking title and description from the
 * AudioItem and artist, album and year from the TrackInfo. pendingItem and pendingLoadTask are
 * cleared and the scroll is reset to 0. DIALOG_TRACK_INFO is then shown in place of
 * DIALOG_GET_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134904TrackInfoListener implements TrackInfoListener
{
    final Radio134904 radio;
    final AudioItem item;
    
    Radio134904TrackInfoListener(final Radio134904 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        this.radio.removeDialog(Radio134904.DIALOG_GET_TRACK_INFO);
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else {
            // The chained assignment runs right to left, setting artist, then album, then year to
            // the same empty string.
            this.radio.trackInfoYear = (this.radio.trackInfoAlbum = (this.radio.trackInfoArtist = ""));
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingLoadTask = null;
        this.radio.showDialog(Radio134904.DIALOG_TRACK_INFO);
    }
}
