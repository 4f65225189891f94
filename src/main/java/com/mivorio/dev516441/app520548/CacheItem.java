package com.mivorio.dev516441.app520548;

/**
 * One entry of the audio cache index, kept per URI by {@link AudioCacheMap}.
 */
public class CacheItem {
    /** Names are wire format (STATUS_CHANGE broadcasts, the saved index): add, never rename. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    /** The downloaded file is kept. */
    public boolean cached;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
