/*
 * Passes metadata results to the radio's track display and, for the two non-HTTP failure codes,
 * keeps the failing URL in the radio's lastBadHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134866MetadataListener
  implements MetadataTask.LoadListener
{
  final Radio134866 radio;
  final AudioItem track;
  
  Radio134866MetadataListener(Radio134866 radio, AudioItem track)
  {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // HTTP status codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.radio.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.radio.showTrackInfo(this.track, metadata);
  }
}
