package com.mivorio.dev516441.app520548;

/**
 * Receives a track's tags on the main thread, or null when they could not be read
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
