/*
 * Shows dialog 2 on a Radio134921 for an AudioItem using only its title and description. The
 * pending item and infoTask are cleared, and the other text fields are emptied.
 */
package com.mivorio.dev516441.app520548;

final class Radio134921TrackInfoWithoutTags
  implements Runnable
{
  final Radio134921 outer;
  final AudioItem item;

  Radio134921TrackInfoWithoutTags(Radio134921 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 goes away before any field changes, and dialog 2 opens only after every field is
    // set.
    this.outer.removeDialog(3);
    this.outer.pendingItem = null;
    this.outer.infoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
