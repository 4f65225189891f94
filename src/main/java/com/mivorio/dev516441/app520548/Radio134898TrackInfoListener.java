/*
 * Fills Radio134898's track fields when a lookup completes, taking title and description from the
 * AudioItem and artist, album and year from the TrackInfo. pendingTrackItem and trackInfoTask are
 * cleared and the scroll is reset to 0 before dialog 2 opens.
 */
package com.mivorio.dev516441.app520548;

final class Radio134898TrackInfoListener implements TrackInfoListener {
	final Radio134898 outer;
	final AudioItem item;
	
	Radio134898TrackInfoListener(Radio134898 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is the waiting dialog, dialog 2 shows the track info.
		outer.removeDialog(3);
		outer.pendingTrackItem = null;
		outer.trackTitle = item.title;
		// A null info yields empty tag fields, not nulls.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(2);
	}
}
