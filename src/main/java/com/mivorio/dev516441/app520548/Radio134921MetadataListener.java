/*
 * Sends a metadata result for one AudioItem to a Radio134921. Success goes to showTrackInfo, and
 * error codes -3 and -1 keep their string.
 */
package com.mivorio.dev516441.app520548;

final class Radio134921MetadataListener
  implements MetadataTask.LoadListener
{
  final Radio134921 outer;
  final AudioItem item;

  Radio134921MetadataListener(Radio134921 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Every other code leaves lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = url;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }
}
