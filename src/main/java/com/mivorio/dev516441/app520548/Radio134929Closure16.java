package com.mivorio.dev516441.app520548;

final class Radio134929Closure16
        implements TrackInfoListener {
    final Radio134929 outer;
    final AudioItem item;

    Radio134929Closure16(Radio134929 radio134929, AudioItem audioItem) {
        outer = radio134929;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio134929.access$5200(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio134929.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio134929.access$5400(outer);
        outer.showDialog(2);
    }
}
