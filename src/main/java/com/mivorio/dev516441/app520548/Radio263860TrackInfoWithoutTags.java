/*
 * Runnable that shows DIALOG_TRACK_INFO from the AudioItem alone: the title and description come
 * from the item, and artist, album, year and shoutcast are set to empty strings. It first removes
 * DIALOG_TRACK_INFO_PROGRESS, clears trackInfoItem and trackInfoTask and resets trackInfoScroll to
 * 0.
 */
package com.mivorio.dev516441.app520548;

final class Radio263860TrackInfoWithoutTags
  implements Runnable
{
  final Radio263860 radio;
  final AudioItem audioItem;

  Radio263860TrackInfoWithoutTags(Radio263860 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio263860.DIALOG_TRACK_INFO_PROGRESS);
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTask = null;
    this.radio.trackTitle = this.audioItem.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.audioItem.description;
    this.radio.trackInfoScroll = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(Radio263860.DIALOG_TRACK_INFO);
  }
}
