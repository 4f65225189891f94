/*
 * Hands the result of a metadata look-up for one AudioItem to the outer activity. Success calls
 * showTrackInfo with the item, and errors may store the returned string.
 */
package com.mivorio.dev516441.app520548;

final class Radio134929MetadataListener
        implements MetadataTask.LoadListener {
    final Radio134929 outer;
    final AudioItem item;

    Radio134929MetadataListener(Radio134929 radio134929, AudioItem audioItem) {
        outer = radio134929;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // The string is kept in lastBadHtml only for codes -3 and -1; other codes are dropped.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
