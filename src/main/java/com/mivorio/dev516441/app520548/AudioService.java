package com.mivorio.dev516441.app520548;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
