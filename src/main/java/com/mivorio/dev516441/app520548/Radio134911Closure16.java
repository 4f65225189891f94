package com.mivorio.dev516441.app520548;

final class Radio134911Closure16 implements TrackInfoListener {
    final Radio134911 activity;
    final AudioItem item;

    Radio134911Closure16(final Radio134911 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo == null) {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        } else {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updatePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.restoreScrollPosition();
        this.activity.showDialog(2);
    }
}
