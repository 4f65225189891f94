/*
 * Routes a metadata load for one AudioItem back to its Radio134920. Success calls showTrackInfo,
 * and an error may keep the string argument.
 */
package com.mivorio.dev516441.app520548;

final class Radio134920MetadataListener implements MetadataTask.LoadListener
{
    final Radio134920 radio;
    final AudioItem item;

    Radio134920MetadataListener(Radio134920 radio134920, AudioItem audioitem)
    {
        radio = radio134920;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        radio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String input, int i)
    {
        // Only codes -3 and -1 are recorded. Code 0 or -2, for instance, is ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = input;
    }
}
