package com.mivorio.dev516441.app520548;

final class Radio263860Closure16
  implements TrackInfoListener
{
  final Radio263860 radio;
  final AudioItem audioItem;

  Radio263860Closure16(Radio263860 paramRadio263860, AudioItem paramAudioItem)
  {
    this.radio = paramRadio263860;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    Radio263860.access$5200(this.radio);
    this.radio.trackInfoTitle = this.audioItem.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoGenre = "";
    }
    this.radio.trackInfoComment = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    Radio263860.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio263860.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
