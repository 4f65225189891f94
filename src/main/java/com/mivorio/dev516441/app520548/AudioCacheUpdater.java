/*
 * Works on a worker thread and leaves the shared cache service holding the same updated map it
 * saved, so later requests see the change.
 */
package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the service's current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): takes the registered map, else the saved file, else a new map, marks the
 * entry downloaded, saves the file, then broadcasts SAVED with the request's extras (CANCELLED or ERROR otherwise).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground with the shared cache notification from onCreate, before any
        // request is handled.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.PATH");
        String result = "ERROR";
        // Any other action or a missing or empty extra skips all work and broadcasts ERROR.
        if ("com.mivorio.dev516441.app520548.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                    // Registered before the changes, so the next request for this file finds this
                    // map instead of rereading the older file.
                    AudioCacheService.registerCache(fileName, cache);
                }
                // Only the name is stored, since the map resolves it against its own directory: a
                // PATH ending in /ab12.mp3 is kept as ab12.mp3. Each of the three setters may
                // notify the map's state listener separately.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                // A destroyed service keeps the change in the registered map but skips writing the
                // file.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheSaver.write(this, fileName, cache);
                    result = "SAVED";
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev516441.app520548.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the result to its KEY, PATH and file
        // name.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
