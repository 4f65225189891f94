/*
 * Runs playlist jobs on a background worker thread: it loads a playlist file, expands the loaded
 * playlist from string-array resources, and saves playlists, reporting each outcome through
 * in-process local broadcasts. Every status change is written to private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving helpers can query progress from any component without
 * a service instance. The static loadedPlaylist is the state the actions share: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE depend on an earlier
 * LOAD or setLoadedPlaylist. CANCEL is handled on the main thread by setting volatile flags that
 * the worker checks.
 */
package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio134903_PlaylistManager extends IntentService {

   /**
    * Prefix shared by both the request actions and the broadcast actions; getActionPrefix exposes
    * it so receivers can build or match these names.
    */
   private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134903.PlaylistManager.";
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   /**
    * Result actions sent only through LocalBroadcastManager, so only receivers registered in this
    * process get them.
    */
   public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   /**
    * Extra keys use a different prefix from the action names, so they cannot be derived from
    * getActionPrefix.
    */
   public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";

   /**
    * These fields are volatile because onStartCommand writes them on the main thread while
    * onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
    * name as EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a CANCEL request on the main thread and checked by the LOAD and EXPAND handlers on the
    * worker thread.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   private static final String STATUS_CACHE_KEY = "STATUS";
   private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev516441.app520548.Radio134903.PlaylistManager";

   /**
    * Static, so the playlist outlives the service instance, which may be destroyed once its queue
    * is empty between requests.
    */
   private static Playlist loadedPlaylist;

   
   public Radio134903_PlaylistManager() {
      // The simple class name becomes the name of the IntentService worker thread.
      super(Radio134903_PlaylistManager.class.getSimpleName());
   }

   /**
    * EXPANDING counts as loading as well, because an expand produces a new loaded playlist.
    */
   static boolean isLoading(ContextWrapper c) {
      PlaylistStatus ps = readStatus(c);
      return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper c) {
      return readStatus(c) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING also counts as saving, since an expand with EXTRA_SAVE_AFTER_EXPANDING goes on to
    * save.
    */
   static boolean isSaving(ContextWrapper c) {
      PlaylistStatus ps = readStatus(c);
      return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
    * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   private static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(STATUS_CACHE_KEY)) {
         result = PlaylistStatus.valueOf(prefs.getString(STATUS_CACHE_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Creates an intent that starts a load of the given playlist file with this class.
    */
   static Intent createLoadIntent(Context context, String playlistFilename) {
      // The explicit component targets this service; a max age of 0 makes loadPlaylist accept a
      // stored playlist of any age.
      Intent intent = new Intent(Radio134903_PlaylistManager.ACTION_LOAD, null, context, Radio134903_PlaylistManager.class);
      intent.putExtra(Radio134903_PlaylistManager.EXTRA_FILENAME, playlistFilename);
      intent.putExtra(Radio134903_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // cache a local broadcast manager
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // An active loader is flagged cancelled unless a save is in progress, so a file being
      // written is not interrupted by the service being destroyed.
      if (status != PlaylistStatus.SAVING && playlistStore != null) {
         if (playlistStore.isPending() || playlistStore.isRunning()) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (playlistExpander != null) {
         if (playlistExpander.isPending() || playlistExpander.isRunning()) {
            playlistExpander.cancel();
         }
      }

      super.onDestroy();
   }

   /**
    * Handles the CANCEL action right away instead of queueing it for the worker thread.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         // Because this runs on the main thread before queueing, a CANCEL reaches a LOAD or EXPAND
         // that the worker is already running.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistStore != null) {
               playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            // end the service
            stopSelf();
         }
      }
      // The CANCEL intent is still passed to super and queued, but onHandleIntent has no branch
      // for it, so nothing more happens there.
      return super.onStartCommand(intent, flags, startId);

   }

   /**
    * This method is invoked on the worker thread when an intent is received via a
    * call to Context.startService(). It handles the LOAD, EXPAND and SAVE actions.
    */
   @Override
   protected void onHandleIntent(Intent intent) {

      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // ************************
            // * LOAD Action Handling *
            // ************************
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

            // broadcast an error if no filename given
            if (filename == null || "".equals(filename)) {
               // A null filename is left out of the error broadcast; an empty one is sent as is.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // load the playlist
            final Playlist playlist = this.loadPlaylist(filename, maxAge);

            // broadcast an error if the load was cancelled
            if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (playlistExpander!=null&&playlistExpander.isCancelled())) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            // broadcast the appropriate message really based on the status set when loading the playlist
	        if (playlist != null) {
               if (playlist != null) {
	        	   final Intent successBroadcast = new Intent();
	        	   successBroadcast.setAction(Radio134903_PlaylistManager.ACTION_PLAYLIST_LOADED);
	        	   successBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The static field is set before the broadcast, so a receiver that calls
                  // getLoadedPlaylist gets the new playlist.
                  loadedPlaylist = playlist;
	        	   successBroadcast.putExtra(Radio134903_PlaylistManager.EXTRA_FILENAME, filename);
	        	   successBroadcast.putExtra(Radio134903_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	        	   broadcastManager.sendBroadcast(successBroadcast);
               }
	        }
	        else {
	        	// broadcast a failure to load playlist message
               final Intent failureBroadcast = new Intent();
               // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
               // ERROR_LOADING, or LOADING when the loader failed without throwing.
               failureBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
               failureBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
               failureBroadcast.putExtra(EXTRA_STATUS, status.name());
               failureBroadcast.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(failureBroadcast);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // **************************
            // * EXPAND Action Handling *
            // **************************

            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // A local snapshot, so later writes to the static field during this expand do not
            // change which list is expanded.
            final Playlist loadedList = loadedPlaylist;

            // Error out if no loaded list
            if (loadedList == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }
            final String loadedListId = loadedList.id;
            boolean saveAfterExpanding;

            // Every resource id has to be supplied; 0 is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename with the flag set still leads to a save
            // attempt, and savePlaylist then reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // broadcast an error if cancelled during expand operation
            if (cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, loadedListId);
            } else if (loadedList != null) {
               final Resources res = getResources();
               if (res != null) {
                  // The expander starts from the loaded list's id and title, and the remaining
                  // metadata is copied over before the four arrays are expanded into new tracks.
                  playlistExpander = new Playlist.PlaylistExpander(loadedList.id, loadedList.title);

                  if (playlistExpander != null) {

                     final String[] mediaFiles = res.getStringArray(filesResId);
                     final String[] titles = res.getStringArray(titlesResId);
                     final String[] descriptions = res.getStringArray(descriptionsResId);
                     final String[] trackTypes = res.getStringArray(trackTypesResId);

                     playlistExpander.description = loadedList.description;
                     playlistExpander.author = loadedList.author;
                     playlistExpander.artwork = loadedList.artwork;
                     playlistExpander.link = loadedList.link;

                     playlist = playlistExpander.expand(mediaFiles, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // broadcast a cancellation if the expander was cancelled
            if (playlistExpander != null && playlistExpander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, loadedListId);
               return;
            }

            // broadcast the appropriate message really based on the status set when loading the playlist
            if (playlist != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the list as it was before expansion; the expanded playlist
               // is only published through loadedPlaylist.
               AudioService.onPlaylistExpanded(loadedList);
               if (playlist != null) {
                  final Intent successBroadcast = new Intent();
                  successBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                  successBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  loadedPlaylist = playlist;
                  successBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(successBroadcast);
               }

               // next, if the save after expand flag was true then go save the playlist
               if (saveAfterExpanding) {
                  // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, and sends its own
                  // broadcast, so nothing further is done here.
                  this.savePlaylist(playlist, filename);
                  return;
               }
            } else {
               // broadcast a failure to expand playlist message
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, loadedListId);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // ************************
            // * SAVE Action Handling *
            // ************************

            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whichever playlist is current; if nothing has been loaded, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = loadedPlaylist;

            this.savePlaylist(playlist, filename);
         }
      }
   }

   /**
    * Other classes in the package use these accessors to read or seed the playlist that EXPAND and
    * SAVE work on.
    */
   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static void setLoadedPlaylist(Playlist loadedPlaylist) {
      Radio134903_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }

   /**
    * Loads the playlist stored in the given file and records the resulting status.
    *
    * @param filename the name of the playlist file to load
    * @param maxAge   the maximum allowed age of the stored playlist in milliseconds; 0 or less means any age
    * @return the loaded playlist, or null if it is missing, unreadable, too old or the load was stopped
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist result = null;
      PlaylistStatus loadStatus;

      // create the Playlist store
      playlistStore = new Playlist.PlaylistLoader();

      if (playlistStore != null) {
         try {
            // The time is taken before reading, so the read time does not count toward the file's
            // age.
            long now = System.currentTimeMillis();

            // attempt to re-read the Playlist store
            playlistStore.load(this, filename);

            // If the loader reports cancelled or failed, null is returned and the status stays
            // LOADING; the caller handles the cancelled case.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
               long ageMs = now - playlistStore.timestamp;
               // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
               // ageMs exceeds maxAge and the result is STALE. A timestamp in the future gives a
               // negative age, which is rejected unless maxAge is 0 or less.
               boolean okToLoad = maxAge <= 0 || (ageMs >= 0 && ageMs <= maxAge);
               if (!okToLoad) {
                  this.setStatus(PlaylistStatus.STALE);
                  return result;
               }
               // FRESH is set and AudioService is notified only after the playlist has been built.
               result = playlistStore.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(result);
            }
            return result;
         } catch (FileNotFoundException e) {
            // A missing file and other I/O errors map to different statuses, so receivers can tell
            // them apart through EXTRA_STATUS.
            loadStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
         }
         this.setStatus(loadStatus);
      }

      return result;

   }

   /**
    * Saves the given playlist to the given file and broadcasts the result.
    *
    * @param playlist the playlist to save
    * @param filename the name of the file to save to
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // Covers a SAVE with no loaded playlist, and a missing or empty filename from either SAVE or
      // save-after-expand.
      if (playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // This replaces the loader left from an earlier LOAD; onDestroy skips cancelling it while
      // the status is SAVING.
      playlistStore = new Playlist.PlaylistLoader(playlist);

      // aborts the save
      if (playlistStore == null) {
         return;
      }

      try {
         playlistStore.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Each change is persisted at once, so the static status queries from other components see it
    * immediately.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.persistStatus(STATUS_CACHE_KEY, this.status);
   }

   /**
    * The null checks keep absent extras out of the intent instead of storing nulls.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   private void broadcastPlaylistSaved(String filename) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * commit writes synchronously; this runs on the worker thread, so the UI thread is not blocked.
    */
   private void persistStatus(String key, PlaylistStatus status) {

      final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString(key, status.name());
            prefsEditor.commit();
         }
      }
   }
}
