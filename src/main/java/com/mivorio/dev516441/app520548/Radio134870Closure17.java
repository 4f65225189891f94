package com.mivorio.dev516441.app520548;

final class Radio134870Closure17
  implements Runnable {

  final Radio134870 owner;

  final AudioItem item;

  Radio134870Closure17(final Radio134870 owner, final AudioItem item)
  {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Radio134870.access$5200(owner);
    Radio134870.access$5400(owner);

    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Radio134870.access$5000(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
