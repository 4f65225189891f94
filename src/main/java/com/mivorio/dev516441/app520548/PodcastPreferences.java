package com.mivorio.dev516441.app520548;

import android.content.Context;

/**
 * The listener's playback preferences; the app has no settings screen, so the stream player is the one
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
