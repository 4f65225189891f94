/*
 * Moves a tag look-up result for one AudioItem into the activity. It removes DIALOG_WAIT, clears
 * pendingTrackItem and trackInfoLoader, and sets the title and description from the item and the
 * artist, album and year from the tags. It resets the scroll to 0 and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

 //обрабатываем ответ на запрос информации о треке
final class Radio134933TrackInfoListener implements TrackInfoListener
{
    final Radio134933 activity;
    final AudioItem item;
    
    Radio134933TrackInfoListener(Radio134933 radio134933, AudioItem audioItem)
    {
    	activity = radio134933;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(Radio134933.DIALOG_WAIT);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year, so the dialog shows only
        // the item's title and description.
        if(trackinfo != null)
        {
        	activity.trackInfoArtist = trackinfo.artist;
        	activity.trackInfoAlbum = trackinfo.album;
        	activity.trackInfoYear = trackinfo.year;
        } else
        {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The loader reference is cleared once its result has arrived, just before the dialog is
        // requested.
        activity.trackInfoLoader = null;
        activity.showDialog(Radio134933.DIALOG_TRACK_INFO);
    }
}
