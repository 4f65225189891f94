/*
 * Shows Radio134870's DIALOG_TRACK_INFO for one AudioItem without tag data: it removes
 * DIALOG_GET_METADATA, clears pendingItem and infoTask, and uses the item's title and description.
 */
package com.mivorio.dev516441.app520548;

final class Radio134870TrackInfoWithoutTags
  implements Runnable {

  final Radio134870 owner;

  final AudioItem item;

  Radio134870TrackInfoWithoutTags(final Radio134870 owner, final AudioItem item)
  {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Radio134870.DIALOG_GET_METADATA);
    owner.pendingItem = null;
    owner.infoTask = null;

    owner.trackTitle = item.title;
    // Without a TrackInfo, artist, album, year and shoutcast are set to empty strings.
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Radio134870.DIALOG_TRACK_INFO);
  }

}
