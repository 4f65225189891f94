/*
 * Passes metadata loaded for one AudioItem to Radio134894.showTrackInfo. On error, only codes -3
 * and -1 store the string s in lastBadUrl; any other code is ignored.
 */
package com.mivorio.dev516441.app520548;

final class Radio134894MetadataListener
    implements MetadataTask.LoadListener
{

    Radio134894MetadataListener(Radio134894 radio1894, AudioItem audioitem)
    {
        radio = radio1894;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        radio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Remember the URL for these error codes
        if(i == -3 || i == -1)
            radio.lastBadUrl = s;
    }

    final Radio134894 radio;
    final AudioItem item;
}
