/*
 * Turns a finished track info request for one AudioItem into dialog 2 on the Radio134868 activity:
 * it removes dialog 3, clears pendingItem and infoTask, fills the track fields from the item and
 * the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev516441.app520548;

/**
 * Callback to handle actions for track info requests responses.
 */
final class Radio134868TrackInfoListener implements TrackInfoListener {

	/**
	 * In this callback, fill in the track info and show its dialog.
	 */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingItem = null;
        radio.trackInfoTitle = audioItem.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
        	radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        // This runs last so that any dialog setup it triggers sees the new field values.
        radio.showDialog(2);
    }

	@SuppressWarnings("ThisEscapedInObjectConstruction")
	Radio134868TrackInfoListener(Radio134868 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    private final Radio134868 radio;
    private final AudioItem audioItem;

}
