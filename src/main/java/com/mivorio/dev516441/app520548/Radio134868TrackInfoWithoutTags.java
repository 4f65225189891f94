package com.mivorio.dev516441.app520548;

/**
 * Task to handle actions for track info requests.
 */
final class Radio134868TrackInfoWithoutTags implements Runnable {

    @SuppressWarnings("ThisEscapedInObjectConstruction")
	Radio134868TrackInfoWithoutTags(Radio134868 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }
    
    /**
     * Display the track info dialog with only the audio item's own info.
     */
    @Override
    public final void run() {

        // Ends in the same state as the track info listener given null info.
        radio.removeDialog(3);

        radio.pendingItem = null;

        radio.infoTask = null;

        radio.trackInfoTitle = audioItem.title;

        // Set edit fields to empty strings.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = audioItem.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;

        // Shown after every field is set so dialog 2 reads this item's values.
        radio.showDialog(2);
    }

    private final Radio134868 radio;
    private final AudioItem audioItem;
    
}
