package com.mivorio.dev516441.app520548;

final class Radio134879Closure16 implements TrackInfoListener {
    final Radio134879 radio;
    final AudioItem item;

    Radio134879Closure16(final Radio134879 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
        this.radio.removeDialog(3);
        Radio134879.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (paramTrackInfo != null) {
            this.radio.trackInfoArtist = paramTrackInfo.artist;
            this.radio.trackInfoAlbum = paramTrackInfo.album;
            this.radio.trackInfoYear = paramTrackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio134879.access$5000(this.radio);
        this.radio.trackInfoShowing = true;
        Radio134879.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
