/*
 * When track info arrives, closes the preparing dialog, fills the radio's track-info fields from
 * the track and the loaded tags, clears the pending track and task, and opens the track-info
 * dialog.
 */
package com.mivorio.dev516441.app520548;

final class Radio134866TrackInfoListener
  implements TrackInfoListener
{
  final Radio134866 radio;
  final AudioItem track;
  
  Radio134866TrackInfoListener(Radio134866 radio, AudioItem track)
  {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.radio.removeDialog(Radio134866.DIALOG_PREPARING_TRACK_INFO);
    this.radio.pendingTrack = null;
    Radio134866 activity = this.radio;
    AudioItem item = this.track;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result still opens the dialog, with blank tags in place of missing values.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    // Reset so the dialog opens at the top.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoTask = null;
    this.radio.showDialog(Radio134866.DIALOG_TRACK_INFO);
  }
}
