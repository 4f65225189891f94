/*
 * Shows DIALOG_TRACK_INFO on a Radio134911 for an AudioItem using nothing but its title and
 * description. When run, it first removes DIALOG_PROGRESS and drops the pending item and task.
 */
package com.mivorio.dev516441.app520548;

final class Radio134911TrackInfoWithoutTags implements Runnable {
    final Radio134911 activity;
    final AudioItem item;

    Radio134911TrackInfoWithoutTags(final Radio134911 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio134911.DIALOG_PROGRESS);
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTask = null;
        this.activity.track_info_title = this.item.title;
        // Artist, album, year and shoutcast are explicitly blanked, so text left by an earlier
        // lookup is not shown next to this item's title.
        this.activity.track_info_artist = "";
        this.activity.track_info_album = "";
        this.activity.track_info_year = "";
        this.activity.track_info_shoutcast = "";
        this.activity.track_info_description = this.item.description;
        this.activity.track_info_scroll_y = 0;
        this.activity.is_track_info_showing = true;
        this.activity.showDialog(Radio134911.DIALOG_TRACK_INFO);
    }
}
