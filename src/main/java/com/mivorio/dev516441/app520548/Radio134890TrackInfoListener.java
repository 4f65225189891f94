/*
 * Writes a finished track-info lookup into Radio134890's track fields, taking title and
 * description from the AudioItem and artist, album and year from the TrackInfo. It clears
 * trackInfoItem and trackInfoTask, resets the scroll to 0, and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev516441.app520548;

final class Radio134890TrackInfoListener implements TrackInfoListener {

    final Radio134890 radio;
    final AudioItem item;

    Radio134890TrackInfoListener(Radio134890 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio134890 radio1 = radio;
        radio1.trackInfoItem = null;
        radio1.trackTitle = item.title;
        // With a null trackInfo, the three tag fields become empty strings, not null.
        if (trackInfo != null) {
            String s = trackInfo.artist;
            radio1.trackArtist = s;
            s = trackInfo.album;
            radio1.trackAlbum = s;
            s = trackInfo.year;
            radio1.trackYear = s;
        } else {
            radio1.trackArtist = "";
            radio1.trackAlbum = "";
            radio1.trackYear = "";
        }
        radio1.trackShoutcast = "";
        radio1.trackDescription = item.description;
        radio1.trackInfoScrollY = 0;
        radio1.showingTrackInfo = true;
        radio1.trackInfoTask = null;
        radio1.showDialog(2);
    }
}
