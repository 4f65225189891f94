package com.mivorio.dev516441.app520548;

final class Radio134921MetadataListener
  implements MetadataTask.LoadListener
{
  final Radio134921 outer;
  final AudioItem item;

  Radio134921MetadataListener(Radio134921 paramRadio134921, AudioItem paramAudioItem)
  {
    this.outer = paramRadio134921;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastBadHtml = paramString;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.outer.showTrackInfo(this.item, paramTrackMetadata);
  }
}
