package com.mivorio.dev516441.app520548;

final class Radio263860TrackInfoListener
  implements TrackInfoListener
{
  final Radio263860 radio;
  final AudioItem audioItem;

  Radio263860TrackInfoListener(Radio263860 paramRadio263860, AudioItem paramAudioItem)
  {
    this.radio = paramRadio263860;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(Radio263860.DIALOG_TRACK_INFO_PROGRESS);
    this.radio.trackInfoItem = null;
    this.radio.trackTitle = this.audioItem.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackArtist = paramTrackInfo.artist;
      this.radio.trackAlbum = paramTrackInfo.album;
      this.radio.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.audioItem.description;
    this.radio.trackInfoScroll = 0;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoTask = null;
    this.radio.showDialog(Radio263860.DIALOG_TRACK_INFO);
  }
}
