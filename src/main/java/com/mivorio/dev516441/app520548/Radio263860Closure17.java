package com.mivorio.dev516441.app520548;

final class Radio263860Closure17
  implements Runnable
{
  final Radio263860 radio;
  final AudioItem audioItem;

  Radio263860Closure17(Radio263860 paramRadio263860, AudioItem paramAudioItem)
  {
    this.radio = paramRadio263860;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio263860.access$5200(this.radio);
    Radio263860.access$5400(this.radio);
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoGenre = "";
    this.radio.trackInfoComment = "";
    this.radio.trackInfoDescription = this.audioItem.description;
    Radio263860.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
