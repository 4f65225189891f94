/*
 * Puts a tag look-up result for one AudioItem into the activity. It removes
 * DIALOG_TRACK_INFO_PROGRESS, clears trackInfoItem and trackInfoTask, and takes trackTitle and
 * trackDescription from the item and the artist, album and year from the tags. It then opens
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio263860TrackInfoListener
  implements TrackInfoListener
{
  final Radio263860 radio;
  final AudioItem audioItem;

  Radio263860TrackInfoListener(Radio263860 radio, AudioItem audioItem)
  {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    this.radio.removeDialog(Radio263860.DIALOG_TRACK_INFO_PROGRESS);
    this.radio.trackInfoItem = null;
    this.radio.trackTitle = this.audioItem.title;
    // If the result is null, the tag fields are set to empty strings and the dialog still opens.
    if (info != null)
    {
      this.radio.trackArtist = info.artist;
      this.radio.trackAlbum = info.album;
      this.radio.trackYear = info.year;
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
