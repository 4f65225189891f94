/*
 * Hands metadata loaded for one AudioItem to Radio134882.showTrackInfo; on error it may keep the
 * response text in the radio's lastBadHtml field.
 */
package com.mivorio.dev516441.app520548;

final class Radio134882MetadataListener implements MetadataTask.LoadListener {
    final Radio134882 radio;
    final AudioItem item;

    Radio134882MetadataListener(Radio134882 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String jsonBadResponse, int errorCode) {
        // Keep the response of a failed metadata fetch for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = jsonBadResponse;
    }
}
