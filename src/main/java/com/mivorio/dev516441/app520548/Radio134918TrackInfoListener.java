/*
 * Completes a track-info lookup on a Radio134918. It removes dialog 3 and clears pendingItem and
 * pendingInfoTask. It sets title and description from the AudioItem and artist, album and year
 * from the TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

final class Radio134918TrackInfoListener implements TrackInfoListener {

        final Radio134918 radio;

        final AudioItem item;

        Radio134918TrackInfoListener(Radio134918 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo info) {
            radio.removeDialog(3);
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            // When no TrackInfo arrives, artist, album and year are set to "", which keeps them
            // non-null and clears any values left from a previous track.
            if(info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingInfoTask = null;
            radio.showDialog(2);
        }
    }
