/*
 * Runnable that shows Radio134884's track info from the AudioItem alone. Title and description are
 * copied; artist, album, year and shoutcast are blanked; pendingItem and infoTask are cleared; and
 * dialog 2 replaces dialog 3.
 */
package com.mivorio.dev516441.app520548;

final class Radio134884TrackInfoWithoutTags implements Runnable
{
   final Radio134884 radio;
   final AudioItem item;
   
   Radio134884TrackInfoWithoutTags(Radio134884 r, AudioItem i)
   {
      radio = r;
      item = i;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.pendingItem = null;
      radio.infoTask = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
