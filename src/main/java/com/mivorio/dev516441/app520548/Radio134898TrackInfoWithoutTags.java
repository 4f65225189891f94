/*
 * Runnable that shows Radio134898's track info from the AudioItem alone. Title and description are
 * copied, artist, album, year and shoutcast are set to empty, and pendingTrackItem and
 * trackInfoTask are cleared before dialog 2 opens.
 */
package com.mivorio.dev516441.app520548;

final class Radio134898TrackInfoWithoutTags implements Runnable {
	final Radio134898 outer;
	final AudioItem item;
	
	Radio134898TrackInfoWithoutTags(Radio134898 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the waiting dialog, dialog 2 shows the track info.
		outer.removeDialog(3);
		outer.pendingTrackItem = null;
		outer.trackInfoTask = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
