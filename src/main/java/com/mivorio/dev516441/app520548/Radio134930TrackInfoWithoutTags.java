/*
 * Runnable that shows track information without tags. It removes DIALOG_GETTING_TRACK_INFO and
 * clears gettingTrackItem and trackInfoTask. It then sets the title and description from the
 * AudioItem, sets artist, album, year and shoutcast to empty strings, resets the scroll to 0,
 * marks the info as showing and opens DIALOG_SHOWING_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134930TrackInfoWithoutTags implements Runnable {
	final Radio134930 activity;
	final AudioItem item;
	
	Radio134930TrackInfoWithoutTags(Radio134930 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		Radio134930 radio = this.activity;
		radio.removeDialog(Radio134930.DIALOG_GETTING_TRACK_INFO);
		this.activity.gettingTrackItem = null;
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Radio134930.DIALOG_SHOWING_TRACK_INFO);
	}
}
