/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it, handling each request on the IntentService worker thread in queue
 * order. Results go out as local broadcasts (loaded, not loaded, expanded, saved, error), each
 * carrying the filename, the playlist id or the status. The status is kept in a volatile field and
 * also written to SharedPreferences, so the static isLoading, isExpanding and isSaving checks can
 * read it from any component. Expand and save act on the static current playlist, so a load or
 * setCurrentPlaylist must come first; cancel intents are caught early in onStartCommand.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists.
 * Use the {@link #createLoadIntent(android.content.Context, String)} factory method to create intents
 * that can be used to perform these actions.
 * <p/>
 */
public class Radio134869_PlaylistManager extends IntentService {

  static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.";
  static public String getActionPrefix() { return ACTION_PREFIX; }
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  static final public String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.extra.";
  static final public String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final public String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final public String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  static final public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  static final public String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static final public String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final public String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final public String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final public String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final public String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named
   * "...Radio134869.PlaylistManager".
   */
  static final private String STATUS_PREFS_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  static final private String STATUS_PREF_STATUS = "STATUS";

  public Radio134869_PlaylistManager() {
    super("Radio134869_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which only checks ages when the
   * limit is above zero.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio134869_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Get a reference to the LocalBroadcastManager. We need this to send intents to any
    // activities that need to know about our state.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // While saving, the loader field holds the playlist being written, so it is left alone;
    // otherwise a pending or running load is marked cancelled through its state field.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Called on the worker thread for each intent queued to this service.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    String filename;

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      filename = intent.getStringExtra(EXTRA_FILENAME);
      // An intent without this extra gets 86400000 ms, one day, as the freshness limit.
      long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

      // A missing or empty filename fails at once; for a null name the error broadcast carries no
      // filename extra.
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

      // The cancelled flag is set on the main thread by onStartCommand and stays true for the rest
      // of this service instance, so any later load in the same instance also ends here.
      if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // The static playlist is replaced before the broadcast, so receivers that call
      // getCurrentPlaylist see the new one.
      if (newPlaylist != null) {
        if (newPlaylist != null) {
          Intent outI = new Intent();
          outI.setAction(ACTION_PLAYLIST_LOADED);
          outI.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = newPlaylist;
          outI.putExtra(EXTRA_FILENAME, filename);
          outI.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(outI);
        }
      } else {
        Intent outI = new Intent();
        outI.setAction(ACTION_PLAYLIST_NOT_LOADED);
        outI.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
        // why nothing was loaded.
        outI.putExtra(EXTRA_STATUS, status.name());
        outI.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(outI);
      }

    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      final Playlist oldPlaylist = currentPlaylist;

      if (oldPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final String oldPlaylistId = oldPlaylist.id;

      int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs the flag and a non-empty filename; a null filename passes this test, but
      // savePlaylist then reports ERROR_SAVING.
      boolean saveAfterExpanding = !("".equals(filename))
        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      Playlist newPlaylist = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylist.id);
      } else if (oldPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
          if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypeNames = resources.getStringArray(trackTypesResId);

            // A local copy is used so that a cancel that replaces nothing still works on the same
            // expander while expand runs.
            Playlist.PlaylistExpander playlistExpander = expander;
            playlistExpander.author = oldPlaylist.author;
            playlistExpander.copyright = oldPlaylist.copyright;
            playlistExpander.description = oldPlaylist.description;
            playlistExpander.imageUrl = oldPlaylist.imageUrl;
            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeNames).build();
          }
        }
      }

      // A cancel that arrives during expand is detected only here, after expand and build have
      // returned.
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylistId);
        return;
      }

      if (newPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, oldPlaylistId);
        return;
      }

      setStatus(PlaylistStatus.EXPANDED);

      // AudioService is told about the old playlist before currentPlaylist is replaced below.
      AudioService.onPlaylistExpanded(oldPlaylist);

      if (newPlaylist != null) {
        Intent outI = new Intent();
        outI.setAction(ACTION_PLAYLIST_EXPANDED);
        outI.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = newPlaylist;
        outI.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(outI);
      }
      // Saving happens after the expanded broadcast, so status moves on from EXPANDED to SAVING,
      // then to SAVED or ERROR_SAVING.
      if (saveAfterExpanding) {
        savePlaylist(newPlaylist, filename);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);

      filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever playlist is current; if none is, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // This runs on the main thread before the intent is queued, so a cancel reaches a busy worker
    // at once; the intent is still passed to super and later reaches onHandleIntent, which does
    // nothing with it.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * Static, so the playlist outlives each service instance and is shared with other components in
   * the process.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist newPlaylist)
  {
    currentPlaylist = newPlaylist;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus pStatus = readStatus(contextWrapper);
    // EXPANDING also counts as loading here.
    return (pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus pStatus = readStatus(contextWrapper);
    // EXPANDING also counts as saving, since an expand may end with a save.
    return (pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /**
   * The field serves error broadcasts in this instance; the saved preference serves the static
   * status checks.
   */
  private void setStatus(PlaylistStatus pStatus)
  {
    status = pStatus;
    saveStatus(STATUS_PREF_STATUS, pStatus);
  }

  private void saveStatus(String prefID, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if (preferences == null)
      return;

    SharedPreferences.Editor prefEditor = preferences.edit();
    if (prefEditor == null)
      return;

    prefEditor.putString(prefID, status.name());
    // commit writes synchronously, so a status check right after setStatus reads the new value.
    prefEditor.commit();
  }

  private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    // With no stored value, the status reads as UNKNOWN.
    if ((preferences != null) && preferences.contains(STATUS_PREF_STATUS))
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisec)
  {
    Playlist newPlaylist = null;

    // Stored in the field so onStartCommand and onDestroy can cancel this load.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return newPlaylist;

    try {
      // The time is taken before loading, so the age is measured from when the request began.
      // Example: with a one-day limit of 86400000 ms and a file timestamp 90000000 ms earlier, age
      // is 90000000, above the limit, so status becomes STALE and null is returned.
      long currentTimeMilliseconds = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed())
        return newPlaylist;
      if (maxAgeMillisec > 0) {
        long age = currentTimeMilliseconds - loader.timestamp;
        // A negative age means the timestamp lies in the future, which is also treated as stale.
        if ((age < 0) || (age > maxAgeMillisec)) {
          setStatus(PlaylistStatus.STALE);
          return newPlaylist;
        }
      }

      newPlaylist = loader.createPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(newPlaylist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return newPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // The error broadcast carries the filename when there is one, but never a playlist id.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // The loader field now wraps the playlist being written; with status SAVING, onDestroy does
    // not cancel it.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;

    try {
      loader.save(this, filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVED);
    broadcastPlaylistSaved(filename);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent outI = new Intent();
    outI.setAction(ACTION_PLAYLIST_SAVED);
    outI.addCategory(Intent.CATEGORY_DEFAULT);
    outI.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(outI);
  }

  /**
   * The current status name is attached, so receivers can tell which step failed, such as
   * ERROR_SAVING or CANCELLED_EXPANDING.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent outI = new Intent();
    outI.setAction(ACTION_ERROR);
    outI.addCategory(Intent.CATEGORY_DEFAULT);
    outI.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      outI.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null)
      outI.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(outI);
  }

}
