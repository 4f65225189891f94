/*
 * Applies a tag look-up result for one AudioItem to the activity. It removes
 * DIALOG_GETTING_TRACK_INFO, clears gettingTrackItem and trackInfoTask, and takes the title and
 * description from the item and the artist, album and year from the result. It then opens
 * DIALOG_SHOWING_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134930TrackInfoListener implements TrackInfoListener {
	final Radio134930 activity;
	final AudioItem item;
	
	Radio134930TrackInfoListener(Radio134930 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		Radio134930 radio = this.activity;
		radio.removeDialog(Radio134930.DIALOG_GETTING_TRACK_INFO);
		this.activity.gettingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// When the result is null, artist, album and year become empty strings, so the info dialog
		// still appears with the item's own text.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoTask = null;
		this.activity.showDialog(Radio134930.DIALOG_SHOWING_TRACK_INFO);
	}
}
