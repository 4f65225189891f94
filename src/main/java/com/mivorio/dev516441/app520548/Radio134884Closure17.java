package com.mivorio.dev516441.app520548;

final class Radio134884Closure17 implements Runnable
{
   final Radio134884 radio;
   final AudioItem item;
   
   Radio134884Closure17(Radio134884 r, AudioItem i)
   {
      radio = r;
      item = i;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Radio134884.access$5200(radio);
      Radio134884.access$5400(radio);
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      
      Radio134884.access$5000(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
