/*
 * Passes a metadata look-up for one AudioItem back to the activity. Loaded metadata goes with the
 * item to showTrackInfoDialog, and some errors keep the returned page text.
 */
package com.mivorio.dev516441.app520548;

final class Radio134933MetadataListener implements MetadataTask.LoadListener
{
    final Radio134933 activity;
    final AudioItem item;
    
    Radio134933MetadataListener(Radio134933 radio134933, AudioItem audioItem)
    {
        activity = radio134933;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(com.mivorio.dev516441.app520548.TrackMetadata metadata)
    {
        activity.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String html, int res)
    {
        // Only res values -3 and -1 store the html in lastBadPageHtml; all other values leave it
        // untouched.
        if(res == -3 || res == -1)
        	activity.lastBadPageHtml = html;
    }
}
