/*
 * Runnable that shows Radio134903's track info from the AudioItem alone, with artist, album, year
 * and shoutcast set to empty. It first clears pendingTrackInfoItem and trackInfoTask and removes
 * DIALOG_PROGRESS, and it shows DIALOG_TRACK_INFO last.
 */
package com.mivorio.dev516441.app520548;

final class Radio134903TrackInfoWithoutTags implements Runnable {
	final Radio134903 outer;
	final AudioItem item;

	Radio134903TrackInfoWithoutTags(Radio134903 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Radio134903.DIALOG_PROGRESS);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTask = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(Radio134903.DIALOG_TRACK_INFO);
	}
}
