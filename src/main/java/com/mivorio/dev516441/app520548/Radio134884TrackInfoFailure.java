/*
 * Runnable that removes dialog 3 from Radio134884 and shows a long toast with the
 * unable_to_get_track_info string; it touches no track fields.
 */
package com.mivorio.dev516441.app520548;

final class Radio134884TrackInfoFailure implements Runnable
{
   final Radio134884 radio;
   
   Radio134884TrackInfoFailure(Radio134884 r)
   {
      radio = r;
   }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      android.widget.Toast.makeText(radio, com.mivorio.dev516441.app520548.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
   }
}
