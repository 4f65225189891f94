/*
 * Applies a finished track-info lookup to the Radio134888 activity. The AudioItem supplies title
 * and description, and the TrackInfo supplies artist, album and year. The remaining state changes
 * go through static access$ helpers on Radio134888 before dialog 2 is shown in place of dialog 3.
 */
package com.mivorio.dev516441.app520548;

final class Radio134888TrackInfoListener implements TrackInfoListener {
    /** Activity that shows the track info. */
    final Radio134888 activity;
    final AudioItem item;
    
    /**
     * Initialize the listener
     */
    Radio134888TrackInfoListener(final Radio134888 param, final AudioItem item) {
        activity = param;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        com.mivorio.dev516441.app520548.Radio134888.access$5200(activity);
        activity.trackInfoTitle=item.title;
        // A null info leaves the activity with empty strings rather than nulls for the three tag
        // fields, and dialog 2 still opens.
        if(null!=info) {
            activity.trackInfoArtist=info.artist;
            activity.trackInfoAlbum=info.album;
            activity.trackInfoYear=info.year;
        }else{
            activity.trackInfoArtist="";
            activity.trackInfoAlbum="";
            activity.trackInfoYear="";
        }
        activity.trackInfoShoutcast="";
        activity.trackInfoDescription=item.description;
        com.mivorio.dev516441.app520548.Radio134888.access$5000(activity);
        activity.showingTrackInfo=true;
        com.mivorio.dev516441.app520548.Radio134888.access$5400(activity);
        activity.showDialog(2);
    }
}
