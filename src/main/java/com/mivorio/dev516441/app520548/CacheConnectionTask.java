package com.mivorio.dev516441.app520548;

/**
 * Marker for the audio cache connection ({@link AudioCacheService}); stations only hold a field of it.
 */
public interface CacheConnectionTask {
}
