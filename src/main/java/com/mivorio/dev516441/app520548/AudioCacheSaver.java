package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the audio cache index registered under the file name it is given (AudioCacheService.getCache) to that
 * file in app storage, then broadcasts SAVED (CANCELLED or ERROR otherwise).
 * File format (DataOutputStream): int FORMAT_VERSION, int count, then per entry, least recently used first:
 * UTF key, UTF fileName, UTF state name, int progress, boolean cached.
 */
public class AudioCacheSaver extends IntentService {
    static final int FORMAT_VERSION = 1;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's foreground workers (the service creates the channel). */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null && destroyed) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev516441.app520548.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app520548.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes cache to fileName in app storage through a temporary file, so a failed write leaves the old one. */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        String temporary = fileName + ".tmp";
        Map<String, CacheItem> items = cache.snapshot();
        try (FileOutputStream file = context.openFileOutput(temporary, MODE_PRIVATE)) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(file));
            out.writeInt(FORMAT_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.cached);
            }
            out.flush();
            file.getFD().sync();
        }
        if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(fileName))) {
            context.deleteFile(temporary);
            throw new IOException("Unable to replace " + fileName);
        }
    }
}
