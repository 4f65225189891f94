/*
 * Runnable that fills the activity's track fields from the AudioItem alone: the title and
 * description come from the item, and artist, album, year and shoutcast are set to empty strings.
 * It closes dialog 3, clears pendingItem and trackInfoTask, resets the scroll to 0 and opens
 * dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134931TrackInfoWithoutTags
    implements Runnable
{

    Radio134931TrackInfoWithoutTags(Radio134931 radio134931, AudioItem audioitem)
    {
        activity = radio134931;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTask = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio134931 activity;
    final AudioItem item;
}
