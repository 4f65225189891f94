package com.mivorio.dev516441.app520548;

final class Radio134884Closure16 implements TrackInfoListener
{
   final Radio134884 radio;
   final AudioItem item;
   
   Radio134884Closure16(Radio134884 r, AudioItem i)
   {
      radio = r;
      item = i;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      radio.removeDialog(3);
      Radio134884.access$5200(radio);
      radio.trackInfoTitle = item.title;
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
      
      Radio134884.access$5000(radio);
      radio.showingTrackInfo = true;
      Radio134884.access$5400(radio);
      radio.showDialog(2);
   }
}
