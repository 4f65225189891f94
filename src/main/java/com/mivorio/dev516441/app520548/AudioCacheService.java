/*
 * Runs the audio cache as an Android service that keeps one AudioCacheMap of source URIs, the
 * current map, for the cache file named in currentFile. It hands work to other services:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write named cache
 * files, and AudioCacheUpdater records downloads for a cache file that is no longer selected.
 * Replies come back as local broadcasts to the inner receivers, which update item states and the
 * set of pending URIs. A counter, activeCount, keeps the download notification in the foreground;
 * when it falls to zero, unsaved changes are saved and the notification is removed. A static map
 * shares cache instances by file name, and onCreate must run before anything that broadcasts,
 * because it sets localBroadcaster.
 */
package com.mivorio.dev516441.app520548;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnectionTask {
  /**
   * Capacity argument passed to each AudioCacheMap this service creates, here and in selectFile
   * and onCreate.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Name of the cache file that currentCache belongs to. It starts empty, and setCurrentFile
   * treats empty as "nothing selected yet", carrying the entries over instead of saving them under
   * a name.
   */
  private String currentFile = "";
  /**
   * File name of the load request still in flight, or empty. loadFile drops a second request for
   * the same name, and loader replies for any other name are ignored.
   */
  private String loadingFile;
  /**
   * File name of the save request still in flight, or empty. startSaver drops a repeat request for
   * it, and only saver replies that carry this name are acted on.
   */
  private String savingFile;
  /**
   * File to load after the current save reply arrives; the saver receiver loads it and clears it,
   * and loadFile clears it when that file is loaded directly.
   */
  private String pendingFile = "";
  /**
   * Wall-clock milliseconds of the last confirmed save, set only when a SAVED reply matches
   * savingFile.
   */
  private long lastSaveTime;
  /**
   * Wall-clock milliseconds of the last item state change or completed load; when it is later than
   * lastSaveTime, the cache has unsaved changes.
   */
  private long lastChangeTime;
  LocalBroadcastManager localBroadcaster;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of foreground holds still open. Each download() that reaches the notification adds one,
   * and each finish, cancel or error reply for a pending or current-file URI removes one. It is
   * clamped at zero so an extra decrement never leaves a negative balance.
   */
  private int activeCount;
  /**
   * Source URIs handed to the downloader whose result has not come back. markPending creates the
   * set when needed, and each remover sets it back to null once it is empty, so null and empty
   * both mean nothing is pending.
   */
  private Set<String> pendingUris;
  /**
   * Cache maps shared by file name across the process, created on first registration. startSaver
   * registers a map under the same name it sends in the FILENAME extra.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Every call must be matched by exactly one later decrement, or the notification stays in the
   * foreground. Repeated calls reuse the same notification id, so they replace one notification
   * rather than stacking.
   */
  private void startForegroundNotification(Notification notification) {
    activeCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Releases one hold. When the last hold is released, it saves unsaved changes and then removes
   * the foreground notification.
   */
  private void stopForegroundNotification() {
    activeCount--;
    if (activeCount <= 0) {
      activeCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * A null or empty key is ignored, and a null cache removes the entry for the key. Example:
   * registerCache("a", null) after registerCache("a", m) leaves "a" unmapped.
   */
  public static void registerCache(String key, AudioCacheMap cache) {
    if (key != null && key.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<>();
      }

      if (caches != null) {
        if (cache != null) {
          caches.put(key, cache);
        }
        else {
          caches.remove(key);
        }
      }
    }
  }

  /**
   * Returns null for an empty or null key, before any cache was registered, or when nothing is
   * registered under the key.
   */
  public static AudioCacheMap getCache(String key) {
    if (key != null && key.length() > 0 && caches != null) {
      return caches.get(key);
    }

    return null;
  }

  /**
   * Stores a "notfound_" flag for the file in this service's private preferences. mergeAndDelete
   * reads the flag and never asks the loader for a file marked this way again. apply() writes the
   * change asynchronously.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Shared delete callback set on every map this service uses. A successful delete is broadcast as
   * DELETED; a failure is broadcast as ERROR with a formatted message naming the path.
   */
  private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean result) {
      if (result) {
        broadcastDeleted(key, path);
      }
      else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Always pairs the given name with currentCache, whichever file that map was loaded from.
   */
  private void saveFile(String fileName) {
    startSaver(fileName, currentCache);
  }

  /**
   * Ignores an empty name, a null cache, and a name that is already being saved, so two quick save
   * requests for the same file start only one saver. The cache is registered under the name before
   * the saver starts.
   */
  private void startSaver(String fileName, AudioCacheMap cache) {
    if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
      Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.registerCache(fileName, cache);
      serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FILENAME", fileName);
      savingFile = fileName;
      ContextCompat.startForegroundService(this, serviceIntent);
    }
  }

  /**
   * Field initializers run in declaration order. mapListener is declared above, so it is already
   * set here, but cacheCallback is declared below and is still null, which is why onCreate
   * attaches it.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);

  /**
   * When no map is registered under the name, it keeps the current map (when appending) or makes a
   * new one, registers it under the name and starts a load from storage. Otherwise it adopts the
   * registered map, rebinds both listeners and, when appending, merges the current entries into
   * it. Example: on the first selection, currentFile is "", so append is true and queued items
   * stay in the map while the file loads.
   */
  private void selectFile(String fileName, boolean append) {
    AudioCacheMap cache = AudioCacheService.getCache(fileName);

    if (cache == null) {
      currentCache = append && currentCache != null ? currentCache : new AudioCacheMap(defaultCacheSize(), mapListener);
      currentCache.stateListener = cacheCallback;
      AudioCacheService.registerCache(fileName, currentCache);
      loadFile(fileName);
    }
    else {
      cache.deleteListener = mapListener;
      cache.stateListener = cacheCallback;

      if (append && currentCache != null && cache != currentCache) {
        cache.mergeFrom(currentCache);
      }

      currentCache = cache;
    }

    currentFile = fileName;
  }

  /**
   * Saves only when a change is newer than the last confirmed save; the save goes to currentFile,
   * and startSaver ignores an empty name.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      long time = System.currentTimeMillis();
      startSaver(currentFile, currentCache);
    }
  }

  public final void setItemProgress(String file, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(file, progress);
    }
  }

  /**
   * Example: a change at 1000 and a confirmed save at 900 gives true. A save that has started but
   * not replied still counts as unsaved, because only the SAVED reply moves lastSaveTime.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Builds one builder on first use and returns the same one after that. Its channel id matches
   * the channel created in onCreate, and any text or progress set by one caller stays on later
   * builds until overwritten.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Optional extra observer that receives every state change after the STATUS_CHANGE broadcast,
   * when it is non-null.
   */
  private CacheStateListener listener;

  /**
   * Attached to every map this service adopts. Each state change marks the cache as unsaved and is
   * rebroadcast as STATUS_CHANGE, with the state name and the item key. It needs localBroadcaster,
   * which onCreate sets.
   */
  private CacheStateListener cacheCallback = new CacheStateListener() {
    @Override
    public final void onStateChanged(String key, CacheItem.CacheState state) {
      lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev516441.app520548.extra.STATUS", state.name());
      intent.putExtra("com.mivorio.dev516441.app520548.extra.FILE", key);
      localBroadcaster.sendBroadcast(intent);

      if (listener != null) {
        listener.onStateChanged(key, state);
      }
    }
  };

  /**
   * Sets progress and state together through the map. Like the other item setters, it does nothing
   * when no map is present.
   */
  public final void updateItem(String file, int progress, CacheItem.CacheState status) {
    if (currentCache != null) {
      currentCache.setProgressAndState(file, progress, status);
    }
  }

  public final void setItemState(String file, CacheItem.CacheState status) {
    if (currentCache != null) {
      currentCache.setState(file, status);
    }
  }

  /**
   * Tells local listeners that a source URI is now stored at the given path.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.TO_PATH", toPath);
    localBroadcaster.sendBroadcast(intent);
  }

  public final void setItemFlag(String file, boolean flag) {
    if (currentCache != null) {
      currentCache.setDownloaded(file, flag);
    }
  }

  /**
   * Returns true when the URI is already pending, already cached with its file present, or handed
   * to FileDownloader. It returns false for an empty URI, a missing map or storage that is not
   * writable. The foreground hold is taken before the checks, so every exit except the hand-off
   * releases it again. The hand-off leaves the hold open until a downloader or updater reply
   * releases it.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Returns before taking a hold, so a repeated request for a URI in flight does not raise
    // activeCount.
    if (isPending(fromUri)) {
      return true;
    }

    startForegroundNotification(getNotificationBuilder().setContentText("").build());

    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      // Without overwrite, a download already recorded short-circuits only when its file still
      // exists. If the file is gone, the code falls through and downloads it again.
      if (!overwrite) {
        if (currentCache.isDownloaded(fromUri)) {
          String filePath = currentCache.getFilePath(fromUri);
          if (new File(filePath).exists()) {
            currentCache.setState(fromUri, CacheItem.CacheState.READY);
            broadcastAlreadyInCache(fromUri, filePath);
            stopForegroundNotification();
            return true;
          }
        }
      }

      if (StorageUtils.isWritable()) {
        currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

        new File(currentCache.getDirectory()).mkdirs(); // Makes sure download directory exists

        String filename = currentCache.createFileName(fromUri); // Get a suitable cache filename
        // The file name must be recorded before getFilePath is called for TO_PATH below, so the
        // path points to the new name.
        currentCache.setFileName(fromUri, filename);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.TO_PATH", currentCache.getFilePath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", autoplay);
        // Tags the request with the cache file that was current when it was sent. The receiver
        // compares this with currentFile to decide whether the reply belongs to this map or should
        // go to AudioCacheUpdater.
        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUDIO_CACHE_FILENAME", currentFile);

        long timestamp = System.currentTimeMillis();
        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.TIMESTAMP", timestamp);

        if (autoplayIntent != null) {
          downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.OVERWRITE", false);

        // Sent as a list, so the downloader receives text/html as the one unacceptable type for
        // this request.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev516441.app520548.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloadIntent);
        // The URI stays pending until a downloader DOWNLOADED, CANCELLED or ERROR reply, or an
        // updater reply, removes it.
        markPending(fromUri);

        return true;
      }
    }

    stopForegroundNotification();
    return false;
  }

  /**
   * Returns an empty string when no map exists, for example after onDestroy.
   */
  public final String getCacheDirectory() {
    if (currentCache != null) {
      return currentCache.getDirectory();
    }

    return "";
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.TO_PATH", toPath);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Generic error broadcast with an empty FILE extra, used when there is no message to pass on.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FILE", "");
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Asks AudioCacheLoader to read another cache file so that its entries can be merged into this
   * one and the file removed. fileName must not be null. Files marked not found, and the current
   * file, are skipped. The result arrives as a loader LOADED reply carrying MERGE_AND_DELETE.
   */
  public final void mergeAndDelete(String fileName) {
    if (fileName.length() > 0) {
      boolean notFound = false;

      if (fileName.length() > 0) {
        SharedPreferences sharedPreferences = AudioCacheService.this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if (sharedPreferences != null) {
          notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
        }
      }

      if (!notFound && !fileName.equals(currentFile)) {
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FILENAME", fileName);
        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.MERGE_AND_DELETE", true);
        startService(serviceIntent);
      }
    }
  }

  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FILE", file);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * newFile must not be null, and an empty name is ignored. Switching from a selected file
   * registers and saves the old map first, then selects the new one without merging; with nothing
   * selected yet, the current entries are carried into the new file.
   */
  public final void setCurrentFile(String newFile) {
    if (newFile.length() > 0) {
      if (currentCache != null) {
        if (newFile.equals(currentFile)) {
          // Take no action if there is no change
          return;
        }

        // currentFile starts as "", so the first real selection takes the append path below.
        if (currentFile != null && currentFile.length() > 0) {
          // Save existing cache
          AudioCacheService.registerCache(currentFile, currentCache);
          saveFile(currentFile);
          selectFile(newFile, false);
        }
        else {
          // No file selected yet: carry the current entries over
          selectFile(newFile, true);
        }
      }
      else {
        selectFile(newFile, false);
      }
    }
  }

  /**
   * Any null argument, or a null set, means the URI is not pending.
   */
  final boolean isPending(String fromUri) {
    return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns a ServiceBinder built around this instance, so bound clients can call the public
    // methods directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set first, because each broadcast helper and each receiver registration below uses it.
    localBroadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // From Android O on, notifications need a channel. This one has low importance, is hidden on
    // the lock screen and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Also replaces the shared EMPTY map, so items are never written into it. The state listener
    // is attached here because it was still null when the field initializer ran.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
    }
    currentCache.stateListener = cacheCallback;

    // Each receiver is registered only while its field is null, and onDestroy unregisters it and
    // sets the field back to null.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev516441.app520548.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev516441.app520548.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev516441.app520548.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcaster.registerReceiver(saverReceiver, filter);
        // No saver reply can be matched before this point, so any leftover in-flight name is
        // cleared.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcaster.registerReceiver(loaderReceiver, filter);
        // Clears any in-flight load name for the same reason as savingFile above.
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev516441.app520548.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev516441.app520548.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Ignores an empty name and a name already loading, so only one load per file is in flight. It
   * also clears pendingFile when that file is the one being loaded now.
   */
  final void loadFile(String file) {
    if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
      Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
      serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FILENAME", file);
      loadingFile = file;

      startService(serviceIntent);

      if (file.equals(pendingFile)) {
        pendingFile = "";
      }
    }
  }

  /**
   * Sent after a normal load or a merge, with the name of the file that was read.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Shared by loader and saver cancel replies, which both carry a FILENAME.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when a client binds again after all clients
    // have unbound.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each start intent must carry an action, because a null action throws on the equals calls
    // below. Unknown actions do nothing.
    String action = intent.getAction();

    if (action.equals("com.mivorio.dev516441.app520548.AudioCache.action.START")) {
      // Service is now started. Nothing to do here.
    }
    else if (action.equals("com.mivorio.dev516441.app520548.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");

      // A missing name falls back to the current file; if that is empty too, saveFile ignores the
      // request.
      if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
        fileName = currentFile;
      }

      // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
      // confirmed save.
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveFile(fileName);
      }
    }
    else if (action.equals("com.mivorio.dev516441.app520548.AudioCache.action.LOAD_CACHE")) {
      // Uses the same fallback to currentFile as SAVE_CACHE, and loadFile ignores the request when
      // both names are empty.
      String file = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");

      if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
        file = currentFile;
      }

      loadFile(file);
    }
    else if (action.equals("com.mivorio.dev516441.app520548.AudioCache.action.SET_ITEM")) {
      // Nothing to do for this action
    }
    else if (action.equals("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("com.mivorio.dev516441.app520548.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }

    // The system does not restart the service after it is killed, so onStartCommand never sees a
    // null redelivered intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save, so the SAVED reply for that save is not
    // observed here and lastSaveTime is not updated.
    if (downloaderReceiver != null) {
      localBroadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      localBroadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      localBroadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    // Detaches the callbacks from the map, which may still be held in the static caches, so it no
    // longer calls into this destroyed service.
    if (currentCache != null) {
      currentCache.stateListener = null;
      currentCache.deleteListener = null;
    }

    currentCache = null;
    super.onDestroy();
  }

  /**
   * Plain download with no overwrite and no autoplay; the result is the same as from download().
   */
  public final boolean queueDownload(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Sends a cancel only for items that are QUEUED or DOWNLOADING. The downloader's CANCELLED reply
   * then sets the state and releases the foreground hold.
   */
  public final void cancelDownload(final String fromUri) {
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      final CacheItem.CacheState state = currentCache.getState(fromUri);

      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516441.app520548.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev516441.app520548.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
      }
    }
  }

  /**
   * Works only on items recorded as downloaded while storage is writable. It returns true once
   * handled, even when the path is empty or the file is already gone. A missing file just resets
   * the item to not downloaded and READY without a DELETED broadcast. An existing file is deleted
   * by FileDeleteTask, whose result arrives later through the listener.
   */
  public final boolean deleteCachedFile(final String key) {
    if (currentCache != null && key != null && key.length() > 0 && StorageUtils.isWritable() && currentCache.isDownloaded(key)) {
      final String path = currentCache.getFilePath(key);

      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public final void onDeleteResult(boolean result) {
              if (result) {
                currentCache.setDownloaded(key, false);
                currentCache.setState(key, CacheItem.CacheState.READY);
                broadcastDeleted(key, path);
              }
              else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        }
        else {
          currentCache.setDownloaded(key, false);
          currentCache.setState(key, CacheItem.CacheState.READY);
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Returns CacheItem.empty() instead of null when no map exists.
   */
  public final CacheItem getItem(String key) {
    if (currentCache != null) {
      return currentCache.getItem(key);
    }

    return CacheItem.empty();
  }

  /**
   * True when the map holds any entry for the key, whatever its state. hasEntry below is true only
   * when the item is recorded as downloaded.
   */
  public final boolean isTracked(String key) {
    if (currentCache != null) {
      return currentCache.containsKey(key);
    }

    return false;
  }

  public final boolean hasEntry(String key) {
    if (currentCache != null) {
      return currentCache.isDownloaded(key);
    }

    return false;
  }

  public final String getFilePath(String key) {
    if (currentCache != null) {
      return currentCache.getFilePath(key);
    }

    return "";
  }

  public final String getFileName(String key) {
    if (currentCache != null) {
      return currentCache.getFileName(key);
    }

    return "";
  }

  /**
   * Set semantics ignore duplicates, so repeated DOWNLOADING replies for one URI keep a single
   * entry.
   */
  private void markPending(String fromUri) {
    if (pendingUris == null) {
      pendingUris = new ArraySet<>();
    }

    pendingUris.add(fromUri);
  }

  /**
   * Handles FileDownloader replies. A reply counts for this map when it is tagged with currentFile
   * or when its URI already has an entry here. The receiver is unregistered in onDestroy before
   * currentCache is nulled, so the map is present whenever a reply arrives.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String audioCacheFilename = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

      if ("com.mivorio.dev516441.app520548.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          // Marks the URI as pending again, so the later finish reply releases the foreground
          // hold.
          if (isCurrentFile || currentCache.containsKey(fromUri)) {
            String filePath = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.TO_PATH");
            currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            markPending(fromUri);
            broadcastDownloading(fromUri, filePath);
          }
        }
      }

      // On success it marks the item downloaded, fires any autoplay intent and releases one hold.
      // If the download was tagged with another cache file, it also forwards the result to
      // AudioCacheUpdater.
      if ("com.mivorio.dev516441.app520548.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || currentCache.containsKey(fromUri)) {
            String filePath = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.TO_PATH");
            currentCache.setDownloaded(fromUri, true);
            currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);

            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT");

              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                }
                catch (PendingIntent.CanceledException ignore) {
                }
              }
            }

            // Decided before the URI is removed from the set below, because isPending would be
            // false afterwards.
            boolean doDecrement = isCurrentFile || isPending(fromUri);

            if (pendingUris != null) {
              pendingUris.remove(fromUri);

              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }

            broadcastDownloaded(fromUri, filePath);

            // Does the same work as stopForegroundNotification, inline.
            if (doDecrement) {
              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // Runs even when the URI was also handled in this map above, so both this map and the
          // tagged cache file record the download. All three of name, URI and path must be
          // non-empty.
          if (!isCurrentFile) {
            String filename = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.TO_PATH");

            // The download belongs to another cache file: let the updater record it there
            if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && filename != null && !filename.isEmpty()) {
              Intent updaterIntent = new Intent("com.mivorio.dev516441.app520548.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);

              if (intent != null) {
                // Copies the downloader extras, including autoplay, and then overrides the name,
                // key and path fields.
                updaterIntent.putExtras(intent.getExtras());
              }

              updaterIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updaterIntent.putExtra("com.mivorio.dev516441.app520548.extra.KEY", fromUri);
              updaterIntent.putExtra("com.mivorio.dev516441.app520548.extra.PATH", filename);

              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || currentCache.containsKey(fromUri)) {
            // Byte counts are cast to int for the notification, so sizes above 2147483647 bytes
            // wrap.
            long progress = intent.getLongExtra("com.mivorio.dev516441.app520548.extra.PROGRESS_BYTES", 0);
            long size = intent.getLongExtra("com.mivorio.dev516441.app520548.extra.TOTAL_BYTES", 0);

            String text = "";
            String filePath = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.TO_PATH");

            // Shows only the last path segment. Example: "/a/b/song.mp3" gives "song.mp3". A path
            // with no '/' is split on '\\', and a path with neither separator is shown whole.
            if (filePath != null) {
              int i = filePath.lastIndexOf('/');

              if (i < 0) {
                i = filePath.lastIndexOf('\\');
              }

              text = i < 0 ? filePath : filePath.substring(i + 1);
            }

            Notification notification = getNotificationBuilder()
                .setContentText(text)
                .setProgress((int) size, (int) progress, false)
                .build();
            // Uses the same id as startForeground, so the progress replaces the foreground
            // notification instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || currentCache.containsKey(fromUri)) {
            currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

            // Releases a hold only for the current file's downloads or pending URIs, the same rule
            // as DOWNLOADED.
            if (isCurrentFile || isPending(fromUri)) {
              if (pendingUris != null) {
                pendingUris.remove(fromUri);

                if (pendingUris.isEmpty()) {
                  pendingUris = null;
                }
              }

              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || currentCache.containsKey(fromUri)) {
            currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");

            // A non-empty downloader message is rebroadcast as an ERROR; otherwise the generic
            // error broadcast is sent.
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.mivorio.dev516441.app520548.extra.FILE", message);
              localBroadcaster.sendBroadcast(errorIntent);
            }
            else {
              broadcastError();
            }

            if (isCurrentFile || isPending(fromUri)) {
              if (pendingUris != null) {
                pendingUris.remove(fromUri);

                if (pendingUris.isEmpty()) {
                  pendingUris = null;
                }
              }

              activeCount--;
              if (activeCount <= 0) {
                activeCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  private void broadcastAlreadyInCache(String fromUri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.TO_PATH", filePath);
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastDownloading(String fromUri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.TO_PATH", filePath);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Handles AudioCacheLoader replies. Normal loads are matched against loadingFile or currentFile,
   * and merge-and-delete loads are merged into the current map.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.MERGE_AND_DELETE", false);
          // Merge path: the map registered under fileName absorbs the current entries and becomes
          // current, under the current file's name. The source file is deleted from the app's
          // private files directory and marked not found, and its registration is dropped. The
          // change time is then bumped so the merged result gets saved.
          if (mergeAndDelete) {
            boolean success = true;
            // Fails when no caches are registered, or when the file is the current one, which
            // would merge a map into itself.
            if (success && (fileName == null || fileName.length() == 0 || caches == null)) {
              success = false;
            }

            if (success && (fileName == null || fileName.length() == 0 || fileName.equals(currentFile))) {
              success = false;
            }

            AudioCacheMap cache = null;

            if (success) {
              cache = AudioCacheService.getCache(fileName);
              success = cache != null;
            }

            if (success) {
              if (cache != null) {
                cache.deleteListener = mapListener;
                cache.stateListener = cacheCallback;

                if (cache != currentCache && currentCache != null) {
                  cache.mergeFrom(currentCache);
                }

                currentCache = cache;
                // Registers the merged map under the current name, so later lookups by currentFile
                // find it.
                AudioCacheService.registerCache(currentFile, currentCache);
              }

              // getFileStreamPath resolves the name inside the app's private files directory,
              // which is where the merged source file is looked for.
              File file = AudioCacheService.this.getFileStreamPath(fileName);
              final String path = file.getAbsolutePath();

              if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                  @Override
                  public final void onDeleteResult(boolean result) {
                    if (!result) {
                      broadcastErrorMessage("", getString(R.string.unable_to_delete_file, path));
                    }
                  }
                });
                deleteTask.execute(path);
              }

              markNotFound(AudioCacheService.this, fileName);

              if (fileName != null && fileName.length() > 0 && caches != null) {
                caches.remove(fileName);
              }
            }

            if (success) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          }
          else if (fileName.equals(currentFile)) {
            selectFile(fileName, true);

            if (fileName.equals(pendingFile)) {
              pendingFile = "";
            }

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFile = "";
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");

        // Cancel and error replies for any name other than loadingFile are ignored, so stale
        // replies do not clear a newer load.
        if (fileName != null && fileName.equals(loadingFile)) {
          broadcastCancelled(fileName);
          loadingFile = "";
        }
      }
      else if ("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.MERGE_AND_DELETE", false);

        // A merge source that is missing is marked so mergeAndDelete never requests it again; no
        // error is broadcast.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        }
        else {
          if (fileName != null && fileName.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.MERGE_AND_DELETE", false);

        if (!mergeAndDelete) {
          if (fileName != null && fileName.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver replies that match savingFile. Every outcome clears savingFile and
   * starts the deferred pendingFile load, but only SAVED moves lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev516441.app520548.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");

        if (fileName != null && fileName.equals(savingFile)) {
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          savingFile = "";

          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");

        if (fileName != null && fileName.equals(savingFile)) {
          broadcastCancelled(fileName);
          savingFile = "";

          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.FILENAME");

        if (fileName != null && fileName.equals(savingFile)) {
          broadcastError();
          savingFile = "";

          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516441.app520548.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev516441.app520548.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded in another cache file. SAVED fires
   * autoplay and broadcasts DOWNLOADED. Each outcome releases one foreground hold only when the
   * key is still pending, which keeps activeCount from dropping twice for one download.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev516441.app520548.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.KEY");

        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);

          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT");

            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException ignore) {
              }
            }
          }

          if (isPending(key)) {
            if (pendingUris != null) {
              pendingUris.remove(key);

              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }

            broadcastDownloaded(key, path);
            activeCount--;
            if (activeCount <= 0) {
              activeCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(key, path);
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.KEY");

        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingUris != null) {
            pendingUris.remove(key);

            if (pendingUris.isEmpty()) {
              pendingUris = null;
            }
          }

          activeCount--;
          if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.mivorio.dev516441.app520548.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.KEY");

        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingUris != null) {
            pendingUris.remove(key);

            if (pendingUris.isEmpty()) {
              pendingUris = null;
            }
          }

          activeCount--;
          if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}
