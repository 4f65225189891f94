package com.mivorio.dev516441.app520548;

final class Radio134911Closure17 implements Runnable {
    final Radio134911 activity;
    final AudioItem item;

    Radio134911Closure17(final Radio134911 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        this.activity.restoreScrollPosition();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updatePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
