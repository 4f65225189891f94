/*
 * Shows dialog 2 on a Radio134918 for an AudioItem using only its title and description. When run,
 * it removes dialog 3, clears the pending item and task, and blanks the remaining text fields.
 */
package com.mivorio.dev516441.app520548;

final class Radio134918TrackInfoWithoutTags implements Runnable {

        final Radio134918 radio;

        final AudioItem item;

        Radio134918TrackInfoWithoutTags(Radio134918 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.pendingItem = null;
            radio.pendingInfoTask = null;
            radio.trackInfoTitle = item.title;
            // These four fields are emptied explicitly, so an earlier lookup's artist, album, year
            // or shoutcast does not appear with this item.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
