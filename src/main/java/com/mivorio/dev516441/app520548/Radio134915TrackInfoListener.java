/*
 * Finishes a track-info lookup for one AudioItem on a Radio134915. It removes dialog 3 and clears
 * pendingItem and trackInfoTask. It copies the item's title and description and any loaded artist,
 * album and year, then opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134915TrackInfoListener
  implements TrackInfoListener
{
  final Radio134915 radio;
  final AudioItem item;

  Radio134915TrackInfoListener(Radio134915 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;

    // A null TrackInfo leaves artist, album and year as empty strings, so nothing from the last
    // track is shown with this title.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }

    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoTask = null;
    this.radio.showDialog(2);
  }
}
