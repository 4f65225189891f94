package com.mivorio.dev516441.app520548;

final class Radio134931Closure16
    implements TrackInfoListener
{

    Radio134931Closure16(Radio134931 radio134931, AudioItem audioitem)
    {
        activity = radio134931;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Radio134931.access$5200(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio134931.access$5000(activity);
        activity.showingTrackInfo = true;
        Radio134931.access$5400(activity);
        activity.showDialog(2);
    }

    final Radio134931 activity;
    final AudioItem item;
}
