/*
 * Passes metadata loaded for one AudioItem to Radio134870.showTrackInfo; on a load error it may
 * keep the html argument in lastBadHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134870MetadataListener
  implements MetadataTask.LoadListener {

  final Radio134870 owner;
  
  final AudioItem item;

  Radio134870MetadataListener(final Radio134870 owner, final AudioItem item)
  {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(final TrackMetadata metadata)
  {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String html, final int statusCode)
  {
    // Only status codes -3 and -1 record the html; others leave lastBadHtml as it was.
    if (statusCode == -3 || statusCode == -1) {
      owner.lastBadHtml = html;
    }
  }

}
