package com.mivorio.dev516441.app520548;

final class Radio134931Closure17
    implements Runnable
{

    Radio134931Closure17(Radio134931 radio134931, AudioItem audioitem)
    {
        activity = radio134931;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio134931.access$5200(activity);
        Radio134931.access$5400(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio134931.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio134931 activity;
    final AudioItem item;
}
