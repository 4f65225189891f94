package com.mivorio.dev516441.app520548;

/**
 * Told by {@link AudioCacheMap} whenever an entry changes.
 */
public interface CacheStateListener {
    void onStateChanged(String key, CacheItem.CacheState state);
}
