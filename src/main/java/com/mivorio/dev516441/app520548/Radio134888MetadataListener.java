/*
 * Sends metadata loaded for one AudioItem to the Radio134888 activity through the static
 * access$3100 helper. onMetadataError returns early unless errorType is -3 or -1, so only those
 * two codes store the HTML in lastBadHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134888MetadataListener implements MetadataTask.LoadListener {
    /** Activity that receives the metadata. */
    final Radio134888 activity;
    final AudioItem item;
    
    /**
     * Initialize the listener
     */
    Radio134888MetadataListener(final Radio134888 param, final AudioItem item) {
        activity = param;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        com.mivorio.dev516441.app520548.Radio134888.access$3100(activity, item, metadata);
    }
    
    @Override
    public final void onMetadataError(final String html, final int errorType) {
        if(-3!=errorType&&-1!=errorType) return;
        activity.lastBadHtml=html;
    }
}
