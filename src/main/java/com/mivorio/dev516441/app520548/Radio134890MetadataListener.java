/*
 * Delivers metadata loaded for one AudioItem to Radio134890.showTrackInfo. When loading fails with
 * id -3 or -1, the string s is kept in lastBadHtml, and other ids are dropped.
 */
package com.mivorio.dev516441.app520548;

final class Radio134890MetadataListener implements MetadataTask.LoadListener {

    final Radio134890 radio;
    final AudioItem item;

    Radio134890MetadataListener(Radio134890 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata data) {
        radio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String s, int id) {
        if (id == -3 || id == -1)
            radio.lastBadHtml = s;
    }
}
