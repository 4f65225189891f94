/*
 * Relays the outcome of a metadata load for one AudioItem to a Radio134915. Success calls
 * showTrackInfo, and error codes -3 and -1 keep their string.
 */
package com.mivorio.dev516441.app520548;

final class Radio134915MetadataListener
  implements MetadataTask.LoadListener
{
  final Radio134915 radio;
  final AudioItem item;

  Radio134915MetadataListener(Radio134915 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Any other code, such as -2, leaves lastBadHtml as it was.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = response;
  }
}
