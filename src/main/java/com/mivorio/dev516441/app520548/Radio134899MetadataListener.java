/*
 * Hands metadata loaded for one AudioItem to Radio134899.showTrackInfo. On error, statuses -3 and
 * -1 save the response in lastBadHtml; the switch has no default, so any other status does
 * nothing.
 */
package com.mivorio.dev516441.app520548;

final class Radio134899MetadataListener implements MetadataTask.LoadListener {
    final Radio134899 owner;
    final AudioItem item;

    Radio134899MetadataListener(final Radio134899 radio, final AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String response, final int status) {
        switch (status) {
            case -3: 
            case -1: 
                owner.lastBadHtml = response;
                break;
        }
    }
}
