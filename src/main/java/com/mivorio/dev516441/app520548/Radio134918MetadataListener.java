/*
 * Hands a metadata load result for one AudioItem to a Radio134918. A success goes to
 * showTrackInfo, and an error keeps its string argument only for codes -3 and -1.
 */
package com.mivorio.dev516441.app520548;

final class Radio134918MetadataListener
        implements MetadataTask.LoadListener {

        final Radio134918 radio;

        final AudioItem item;

        Radio134918MetadataListener(Radio134918 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata metadata) {
            radio.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Despite its name, the stored value is simply the string passed with the error. Other
            // codes store nothing.
            if(errorCode == -3 || errorCode == -1) {
                radio.lastBadHtml = url;
            }
        }
    }
