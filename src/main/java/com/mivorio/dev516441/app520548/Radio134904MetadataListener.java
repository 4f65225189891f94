/*
 * Passes metadata loaded for one AudioItem to Radio134904.showTrackInfo. On error, only ids -3 and
 * -1 store the HTML in lastBadHtml; other ids leave it unchanged.
 */
package com.mivorio.dev516441.app520548;

final class Radio134904MetadataListener implements MetadataTask.LoadListener {
   final Radio134904 radio;
   final AudioItem item;

   Radio134904MetadataListener(final Radio134904 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(final TrackMetadata metadata) {
      radio.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(final String html, final int errorId) {
      if (errorId == -3 || errorId == -1) {
         radio.lastBadHtml = html;
      }
   }
}
