/*
 * Opens the track-info dialog for a track with no tags to show: the title and description come
 * from the track, the other fields are blanked and the scroll is reset.
 */
package com.mivorio.dev516441.app520548;

final class Radio134866TrackInfoWithoutTags
  implements Runnable
{
  final Radio134866 radio;
  final AudioItem track;
  
  Radio134866TrackInfoWithoutTags(Radio134866 radio, AudioItem track)
  {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio134866.DIALOG_PREPARING_TRACK_INFO);
    // Clearing the pending track and task marks the lookup as done before the dialog opens.
    this.radio.pendingTrack = null;
    this.radio.trackInfoTask = null;
    Radio134866 activity = this.radio;
    AudioItem item = this.track;
    activity.trackInfoTitle = item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(Radio134866.DIALOG_TRACK_INFO);
  }
}
