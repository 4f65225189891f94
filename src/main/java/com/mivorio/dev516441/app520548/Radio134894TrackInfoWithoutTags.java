/*
 * Runnable that shows Radio134894's track info without tag data. Title and description are taken
 * from the AudioItem, artist, album, year and shoutcast are blanked, and pendingItem and infoTask
 * are cleared. DIALOG_TRACK_INFO replaces DIALOG_GETTING_TRACK_INFO only after all fields are set.
 */
package com.mivorio.dev516441.app520548;

final class Radio134894TrackInfoWithoutTags
    implements Runnable
{

    Radio134894TrackInfoWithoutTags(Radio134894 radio1894, AudioItem audioitem)
    {
        radio = radio1894;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(Radio134894.DIALOG_GETTING_TRACK_INFO);
        radio.pendingItem = null;
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio134894.DIALOG_TRACK_INFO);
    }

    final Radio134894 radio;
    final AudioItem item;
}
