/*
 * Completes a track-info lookup on a Radio134921. It removes dialog 3 and clears pendingItem and
 * infoTask. It copies the item's title and description and any loaded artist, album and year, then
 * opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134921TrackInfoListener
  implements TrackInfoListener
{
  final Radio134921 outer;
  final AudioItem item;

  Radio134921TrackInfoListener(Radio134921 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // Without a TrackInfo, artist, album and year become "", so the previous track's values are
    // not shown.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.infoTask = null;
    this.outer.showDialog(2);
  }
}
