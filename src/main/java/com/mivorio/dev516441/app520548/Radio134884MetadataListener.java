/*
 * Forwards metadata loaded for one AudioItem to Radio134884.showTrackInfo. On error, only codes -3
 * and -1 keep the returned HTML in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev516441.app520548;

final class Radio134884MetadataListener implements MetadataTask.LoadListener
{
   final Radio134884 radio;
   final AudioItem item;
   
   Radio134884MetadataListener(Radio134884 r, AudioItem i)
   {
      radio = r;
      item = i;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata)
   {
      radio.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String html, int error)
   {
      switch (error)
      {
      case -3:
      case -1:
         radio.lastBadHtml = html;
         break;

      default:
         break;
      }
   }
}
