/*
 * Forwards a metadata look-up for one AudioItem to the activity: success passes the item and the
 * metadata to showTrackInfo.
 */
package com.mivorio.dev516441.app520548;

final class Radio263860MetadataListener
  implements MetadataTask.LoadListener
{
  final Radio263860 radio;
  final AudioItem audioItem;

  Radio263860MetadataListener(Radio263860 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.radio.showTrackInfo(this.audioItem, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Whatever string arrives as url is stored in lastBadHtml, but only for codes -3 and -1.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = url;
  }
}
