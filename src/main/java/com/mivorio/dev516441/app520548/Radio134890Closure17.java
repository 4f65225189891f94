package com.mivorio.dev516441.app520548;

final class Radio134890Closure17 implements Runnable {

    final Radio134890 radio;
    final AudioItem item;

    Radio134890Closure17(Radio134890 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio134890 radio1 = radio;
        Radio134890.access$5200(radio1);
        Radio134890.access$5400(radio1);
        radio1.trackTitle = item.title;
        radio1.trackArtist = "";
        radio1.trackAlbum = "";
        radio1.trackYear = "";
        radio1.trackShoutcast = "";
        radio1.trackDescription = item.description;
        Radio134890.access$5000(radio1);
        radio1.showingTrackInfo = true;
        radio1.showDialog(2);
    }
}
