/*
 * Loads a saved audio cache index on a worker thread and registers it with the cache service under
 * its file name. The result is reported by a local broadcast whose action ends in the result name.
 * read parses the format AudioCacheSaver writes and is also called directly by AudioCacheUpdater.
 */
package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index file (as {@link AudioCacheSaver} writes it) from app storage, registers the map
 * with AudioCacheService under the file's name, then broadcasts LOADED (FILE_NOT_FOUND, CANCELLED or ERROR
 * otherwise), echoing the file name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for a corrupt or unreadable file.
        String result = "ERROR";
        if (fileName != null && !fileName.isEmpty()) {
            try {
                AudioCacheMap cache = read(this, fileName);
                // Checked after the read, so a service destroyed mid-read discards the map instead
                // of registering it.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app520548.extra.FILENAME", fileName);
        // Only echoed back, defaulting to false, so the receiver decides what to do with the
        // loaded map.
        broadcast.putExtra("com.mivorio.dev516441.app520548.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Entries go through put, so a file longer than the default size keeps only its most
        // recently used entries; with no delete listener, files of pushed-out entries are removed
        // unreported.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (in.readInt() != AudioCacheSaver.FORMAT_VERSION) {
                throw new IOException("Unknown audio cache format: " + fileName);
            }
            // A zero or negative count yields an empty map; entries arrive least recently used
            // first, so put rebuilds the saved access order.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                String state = in.readUTF();
                // An unknown state name leaves the item at NONE instead of failing the load.
                for (CacheItem.CacheState known : CacheItem.CacheState.values()) {
                    if (known.name().equals(state)) {
                        item.state = known;
                    }
                }
                item.progress = in.readInt();
                item.cached = in.readBoolean();
                cache.put(key, item);
            }
        }
        return cache;
    }
}
