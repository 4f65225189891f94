package com.mivorio.dev516441.app520548;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache index: a {@link CacheItem} per URI, least recently used first, at most maxEntries of them.
 * An entry pushed out takes its downloaded file with it. Every change is told to stateListener (so that it
 * gets saved). Thread-safe: the service's receivers and the saver / updater threads share these maps.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where the audio files go: the app's own folder on external storage. */
    private static final String DIRECTORY = "Android/data/com.mivorio.dev516441.app520548/files/audio_cache";

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    public volatile CacheStateListener stateListener;
    public volatile FileDeleteListener deleteListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, FileDeleteListener listener) {
        this.maxEntries = maxEntries;
        deleteListener = listener;
    }

    public void setProgress(String key, int progress) {
        update(key, null, progress, null, null);
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        update(key, state, progress, null, null);
    }

    public void setState(String key, CacheItem.CacheState state) {
        update(key, state, null, null, null);
    }

    public void setDownloaded(String key, boolean downloaded) {
        update(key, null, null, downloaded, null);
    }

    public void setFileName(String key, String fileName) {
        update(key, null, null, null, fileName);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /** The file of a tracked key, else the file called keyOrFileName; "" for a tracked key without a file. */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        return name == null || name.isEmpty() ? "" : new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /** A name of its own for uri's file: a hash of the URI, keeping the extension of its last path segment. */
    public String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.')).toLowerCase(Locale.US);
        }
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format(Locale.US, "%02x", b));
            }
            return name + (extension.matches("\\.[a-z0-9]{1,5}") ? extension : "");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes in other's entries; on a shared key the downloaded entry wins, this map's one when both or neither. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            synchronized (this) {
                CacheItem mine = items.get(entry.getKey());
                if (mine != null && (mine.cached || !entry.getValue().cached)) {
                    continue;
                }
                put(entry.getKey(), entry.getValue());
            }
            changed(entry.getKey(), entry.getValue().state);
        }
    }

    /** A copy of the entries, least recently used first. */
    synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = new CacheItem();
            item.state = entry.getValue().state;
            item.fileName = entry.getValue().fileName;
            item.cached = entry.getValue().cached;
            item.progress = entry.getValue().progress;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    /** Adds an entry as the most recently used one, pushing out the least recently used ones past the bound. */
    synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxEntries && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            if (entry.getValue().cached && entry.getValue().fileName != null && !entry.getValue().fileName.isEmpty()) {
                deleteFile(entry.getKey(), new File(getDirectory(), entry.getValue().fileName).getAbsolutePath());
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean result) {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /** Applies the non-null values to key's entry (created when absent), then tells stateListener if it changed. */
    private void update(String key, CacheItem.CacheState state, Integer progress, Boolean cached, String fileName) {
        if (key == null) {
            return;
        }
        boolean changed;
        CacheItem.CacheState newState;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = item == null;
            if (item == null) {
                item = new CacheItem();
                put(key, item);
            }
            if (state != null && state != item.state) {
                item.state = state;
                changed = true;
            }
            if (progress != null && progress != item.progress) {
                item.progress = progress;
                changed = true;
            }
            if (cached != null && cached != item.cached) {
                item.cached = cached;
                changed = true;
            }
            if (fileName != null && !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            newState = item.state;
        }
        if (changed) {
            changed(key, newState);
        }
    }

    private void changed(String key, CacheItem.CacheState state) {
        CacheStateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }
}
