/*
 * Passes a finished metadata load for one AudioItem to the Radio134923's showTrackInfoDialog. On
 * error it may record the string argument in lastFailedHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134923MetadataListener implements MetadataTask.LoadListener {
    final Radio134923 radio;
    final AudioItem item;

    Radio134923MetadataListener(Radio134923 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.radio.showTrackInfoDialog(this.item, metadata);
        return;
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only codes -3 and -1 are stored. For example, code -2 returns without touching
        // lastFailedHtml.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.radio.lastFailedHtml = response;
        }
        return;
    }
}
