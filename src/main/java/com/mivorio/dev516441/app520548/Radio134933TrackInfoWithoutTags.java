/*
 * Runnable that opens DIALOG_TRACK_INFO with no tag data. It removes DIALOG_WAIT and clears
 * pendingTrackItem and trackInfoLoader. It then copies only the AudioItem's title and description,
 * sets artist, album, year and shoutcast to empty strings and resets the scroll position to 0.
 */
package com.mivorio.dev516441.app520548;

final class Radio134933TrackInfoWithoutTags implements Runnable
{
    final Radio134933 activity;
    final AudioItem item;
    
    Radio134933TrackInfoWithoutTags(Radio134933 radio134933, AudioItem audioItem)
    {
        activity = radio134933;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Radio134933.DIALOG_WAIT);
        activity.pendingTrackItem = null;
       
    activity.trackInfoLoader = null;
     
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Radio134933.DIALOG_TRACK_INFO);
    }
}
