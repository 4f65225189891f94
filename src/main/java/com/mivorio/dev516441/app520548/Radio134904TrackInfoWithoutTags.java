/*
 * Runnable that shows Radio134904's track info with no tag data. pendingItem and pendingLoadTask
 * are cleared, title and description come from the AudioItem, shoutcast is blanked, and
 * DIALOG_TRACK_INFO replaces DIALOG_GET_TRACK_INFO after every field is set.
 */
package com.mivorio.dev516441.app520548;

final class Radio134904TrackInfoWithoutTags implements Runnable
{
    final Radio134904 radio;
    final AudioItem item;
    
    Radio134904TrackInfoWithoutTags(final Radio134904 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(Radio134904.DIALOG_GET_TRACK_INFO);
        this.radio.pendingItem = null;
        this.radio.pendingLoadTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Evaluated right to left, so artist, album and year all end up as the empty string.
        this.radio.trackInfoYear = (this.radio.trackInfoAlbum = (this.radio.trackInfoArtist = ""));
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio134904.DIALOG_TRACK_INFO);
    }
}
