/*
 * Opens dialog 2 on a Radio134915 with track info built from the AudioItem alone. Artist, album,
 * year and shoutcast are left empty, and the pending item and task are cleared.
 */
package com.mivorio.dev516441.app520548;

final class Radio134915TrackInfoWithoutTags
  implements Runnable
{
  final Radio134915 radio;
  final AudioItem item;

  Radio134915TrackInfoWithoutTags(Radio134915 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before any field changes, and dialog 2 is shown only once all are set.
    this.radio.removeDialog(3);
    this.radio.pendingItem = null;
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
