/*
 * Passes a finished metadata load for one AudioItem to the Radio134911's showTrackInfo. On error
 * it may record the error string in Last_07.
 */
package com.mivorio.dev516441.app520548;

final class Radio134911MetadataListener implements MetadataTask.LoadListener {
    final Radio134911 activity;
    final AudioItem item;

    Radio134911MetadataListener(final Radio134911 radio134911, final AudioItem item) {
        this.activity = radio134911;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Codes -3 and -1 share one assignment. The switch has no default, so code -2 or 0, for
        // example, leaves Last_07 unchanged.
        switch (n) {
            case -3:
            case -1: {
                this.activity.Last_07 = lastBadHtml;
            }
        }
    }
}
