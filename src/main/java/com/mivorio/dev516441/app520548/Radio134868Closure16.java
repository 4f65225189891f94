package com.mivorio.dev516441.app520548;

/**
 * Callback to handle actions for track info requests responses.
 */
final class Radio134868Closure16 implements TrackInfoListener {

	/**
	 * In this callback, fill in the track info and show its dialog.
	 */
    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio134868.access$5200(radio);
        radio.trackInfoTitle = audioItem.title;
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
        Radio134868.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio134868.access$5400(radio);
        radio.showDialog(2);
    }

	@SuppressWarnings("ThisEscapedInObjectConstruction")
	Radio134868Closure16(Radio134868 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    private final Radio134868 radio;
    private final AudioItem audioItem;

}
