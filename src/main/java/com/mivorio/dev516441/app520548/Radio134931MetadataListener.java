/*
 * Sends a metadata look-up result for one AudioItem back to the activity, calling showTrackInfo
 * with the item and the loaded metadata.
 */
package com.mivorio.dev516441.app520548;

final class Radio134931MetadataListener implements MetadataTask.LoadListener
{
    final Radio134931 activity;
    final AudioItem item;

    Radio134931MetadataListener(Radio134931 radio134931, AudioItem audioitem)
    {
        activity = radio134931;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The string is kept in lastBadHtml only when the code is -3 or -1.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
