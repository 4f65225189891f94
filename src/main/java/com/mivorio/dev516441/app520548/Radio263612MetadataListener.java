/*
 * Returns a metadata look-up for one AudioItem to the activity, passing the item and the loaded
 * metadata to showTrackInfoDialog.
 */
package com.mivorio.dev516441.app520548;

final class Radio263612MetadataListener
implements MetadataTask.LoadListener {
    final Radio263612 radio;
    final AudioItem audioItem;

    Radio263612MetadataListener(Radio263612 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackInfo) {
        this.radio.showTrackInfoDialog(this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String html, int httpStatus) {
        // The html is kept in lastBadHtml only when httpStatus is -3 or -1; any other status is
        // ignored without side effects.
        if ((httpStatus == -3) || (httpStatus == -1)) {
            this.radio.lastBadHtml = html;
        }
    }
}
