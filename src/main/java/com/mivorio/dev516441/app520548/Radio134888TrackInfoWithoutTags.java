/*
 * Runnable that shows the Radio134888 activity's track info without tag data. Title and
 * description come from the AudioItem, and artist, album, year and shoutcast are set to empty. The
 * static access$ helpers on Radio134888 carry the remaining state changes, and every field here is
 * written before showDialog(2) runs.
 */
package com.mivorio.dev516441.app520548;

final class Radio134888TrackInfoWithoutTags implements Runnable {
    /** Activity that shows the track info. */
    final Radio134888 activity;
    final AudioItem item;
    
    /**
     * Initialize the task
     */
    Radio134888TrackInfoWithoutTags(final Radio134888 param, final AudioItem item) {
        activity =param;
        this.item=item;
    }
    
    public final void run() {
        activity.removeDialog(3);
        com.mivorio.dev516441.app520548.Radio134888.access$5200(activity);
        com.mivorio.dev516441.app520548.Radio134888.access$5400(activity);
        activity.trackInfoTitle=item.title;
        activity.trackInfoArtist="";
        activity.trackInfoAlbum="";
        activity.trackInfoYear="";
        activity.trackInfoShoutcast="";
        activity.trackInfoDescription=item.description;
        com.mivorio.dev516441.app520548.Radio134888.access$5000(activity);
        activity.showingTrackInfo=true;
        activity.showDialog(2);
    }
}
