/*
 * Receives a TrackInfo for one AudioItem and swaps Radio134870's DIALOG_GET_METADATA for
 * DIALOG_TRACK_INFO, filling the owner's track fields and clearing pendingItem and infoTask in
 * between.
 */
package com.mivorio.dev516441.app520548;

final class Radio134870TrackInfoListener
  implements TrackInfoListener {

  final Radio134870 owner;

  final AudioItem item;

  Radio134870TrackInfoListener(final Radio134870 owner, final AudioItem item)
  {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo)
  {
    owner.removeDialog(Radio134870.DIALOG_GET_METADATA);
    owner.pendingItem = null;

    owner.trackTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than skipping the
    // dialog.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.infoTask = null;
    // This is called only after every field is set, so its setup sees the new values.
    owner.showDialog(Radio134870.DIALOG_TRACK_INFO);
  }

}
