/*
 * Passes metadata loaded for one AudioItem to Radio134885.showTrackInfo. On failure, it stores the
 * HTML body in lastBadHtml only for status codes -3 and -1; any other code leaves the previous
 * value in place.
 */
package com.mivorio.dev516441.app520548;

final class Radio134885MetadataListener implements MetadataTask.LoadListener {
    final Radio134885 radio;
    final AudioItem item;

    Radio134885MetadataListener(Radio134885 inRadio, AudioItem inItem) {
        radio = inRadio;
        item = inItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Keep the response body for these error codes.
        if(statusCode == -3
                || statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }

}
