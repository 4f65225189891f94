/*
 * Applies a completed track-info lookup to Radio134903, taking title and description from the
 * AudioItem and artist, album and year from the TrackInfo. It then clears pendingTrackInfoItem and
 * trackInfoTask and swaps DIALOG_PROGRESS for DIALOG_TRACK_INFO.
 */
package com.mivorio.dev516441.app520548;

final class Radio134903TrackInfoListener implements TrackInfoListener {
	final Radio134903 outer;
	final AudioItem item;

	Radio134903TrackInfoListener(Radio134903 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(Radio134903.DIALOG_PROGRESS);
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks the three tag fields instead of leaving the previous track's
		// values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(Radio134903.DIALOG_TRACK_INFO);
	}
}
