/*
 * Handles a finished track-info lookup for one AudioItem. It fills Radio134884's trackInfo fields,
 * clears pendingItem and infoTask, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134884TrackInfoListener implements TrackInfoListener
{
   final Radio134884 radio;
   final AudioItem item;
   
   Radio134884TrackInfoListener(Radio134884 r, AudioItem i)
   {
      radio = r;
      item = i;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      radio.pendingItem = null;
      radio.trackInfoTitle = item.title;
      // A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings
      // instead of null.
      if (trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.infoTask = null;
      radio.showDialog(2);
   }
}
