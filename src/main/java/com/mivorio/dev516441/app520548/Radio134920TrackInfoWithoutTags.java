/*
 * Opens dialog 2 on a Radio134920 with only the AudioItem's title and description. Artist, album,
 * year and shoutcast are blanked, and the pending item and task are cleared.
 */
package com.mivorio.dev516441.app520548;

final class Radio134920TrackInfoWithoutTags
    implements Runnable
{

    final Radio134920 radio;
    final AudioItem item;

    Radio134920TrackInfoWithoutTags(Radio134920 radio134920, AudioItem audioitem)
    {
        radio = radio134920;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, and dialog 2 is shown only after all fields are assigned.
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        radio.trackInfoTask = null;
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
