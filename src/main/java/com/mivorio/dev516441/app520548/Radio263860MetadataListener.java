package com.mivorio.dev516441.app520548;

final class Radio263860MetadataListener
  implements MetadataTask.LoadListener
{
  final Radio263860 radio;
  final AudioItem audioItem;

  Radio263860MetadataListener(Radio263860 paramRadio263860, AudioItem paramAudioItem)
  {
    this.radio = paramRadio263860;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.radio.showTrackInfo(this.audioItem, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
