/*
 * Stores a tag look-up result for one AudioItem in the activity's track fields. It closes dialog
 * 3, clears pendingItem and trackInfoTask, takes trackTitle and trackDescription from the item and
 * the artist, album and year from the tags, then opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134931TrackInfoListener
    implements TrackInfoListener
{

    Radio134931TrackInfoListener(Radio134931 radio134931, AudioItem audioitem)
    {
        activity = radio134931;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // With no result, the tag fields are set to empty strings instead of null, and the dialog
        // still opens.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }

    final Radio134931 activity;
    final AudioItem item;
}
