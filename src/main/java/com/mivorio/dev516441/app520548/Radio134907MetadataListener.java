/*
 * Receives the result of a metadata load for one AudioItem on a Radio134907. On success it passes
 * that item and the loaded TrackMetadata to showTrackInfo. On error it may keep the error string
 * in lastBadHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134907MetadataListener implements com.mivorio.dev516441.app520548.MetadataTask.LoadListener {
    final com.mivorio.dev516441.app520548.Radio134907 outer;
    final com.mivorio.dev516441.app520548.AudioItem item;

    Radio134907MetadataListener(com.mivorio.dev516441.app520548.Radio134907 radio, com.mivorio.dev516441.app520548.AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(com.mivorio.dev516441.app520548.TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Remember the response for these error codes.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
