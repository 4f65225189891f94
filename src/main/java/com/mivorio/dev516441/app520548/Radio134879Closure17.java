package com.mivorio.dev516441.app520548;

final class Radio134879Closure17 implements Runnable {
    final Radio134879 radio;
    final AudioItem item;

    Radio134879Closure17(final Radio134879 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio134879.access$5200(this.radio);
        Radio134879.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio134879.access$5000(this.radio);
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
