/*
 * Handles a loaded TrackInfo for one AudioItem on a Radio134911. It removes DIALOG_PROGRESS and
 * clears gettingTrackInfoItem and trackInfoTask. It sets title and description from the item, and
 * artist, album and year from the TrackInfo, then shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134911TrackInfoListener implements TrackInfoListener {
    final Radio134911 activity;
    final AudioItem item;

    Radio134911TrackInfoListener(final Radio134911 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(Radio134911.DIALOG_PROGRESS);
        this.activity.gettingTrackInfoItem = null;
        this.activity.track_info_title = this.item.title;
        // A missing TrackInfo gives empty strings, never null, for artist, album and year, and a
        // previous track's values are overwritten either way.
        if (trackInfo == null) {
            this.activity.track_info_artist = "";
            this.activity.track_info_album = "";
            this.activity.track_info_year = "";
        } else {
            this.activity.track_info_artist = trackInfo.artist;
            this.activity.track_info_album = trackInfo.album;
            this.activity.track_info_year = trackInfo.year;
        }
        this.activity.track_info_shoutcast = "";
        this.activity.track_info_description = this.item.description;
        this.activity.track_info_scroll_y = 0;
        this.activity.is_track_info_showing = true;
        this.activity.trackInfoTask = null;
        // Called last so that the dialog sees every field above and a scroll offset reset to 0.
        this.activity.showDialog(Radio134911.DIALOG_TRACK_INFO);
    }
}
