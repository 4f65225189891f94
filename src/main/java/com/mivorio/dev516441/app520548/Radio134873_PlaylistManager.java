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
 * A helper that loads, expands and saves Playlists using android.app.IntentService. Specific actions are triggered by
 * setting the intent's action to one of the following:
 *
 * ACTION_LOAD - loads a playlist from local storage
 * ACTION_SAVE - saves the current playlist to local storage
 * ACTION_EXPAND - converts the incomplete current playlist to a full playlist
 *
 * Each of these actions send one or more of the result broadcasts defined in this class to indicate a status or to return
 * a playlist when successful. The status of the last operation is also kept in shared preferences so it can be polled
 * later.
 */
public class Radio134873_PlaylistManager extends IntentService {
    /**
     * Action to load a playlist from local storage.
     * <p>
     * The Intent made via newLoadIntent provides the file name of the playlist to load.
     * <p>
     * Upon success a broadcast using action {@value #BROADCAST_PLAYLIST_LOADED} is sent containing an extra named
     * {@value #EXTRA_PLAYLIST_ID} that identifies the playlist. Also included is an extra named {@value #EXTRA_FILENAME}
     * that matches the filename specified for loading. If nothing can be loaded, {@value #BROADCAST_PLAYLIST_NOT_LOADED}
     * or {@value #BROADCAST_ERROR} is broadcast instead.
     */
    private static final String ACTION_LOAD = actionPrefix() + "action.LOAD";

    /**
     * Action to expand an incomplete playlist to a full one.
     * <p>
     * Upon successful completion of this operation, {@code currentPlaylist} is set to the expanded playlist and a broadcast
     * using action {@value #BROADCAST_PLAYLIST_EXPANDED} is sent containing an extra named {@value #EXTRA_PLAYLIST_ID}.
     * If {@value #EXTRA_SAVE_AFTER_EXPANDING} is set, the expanded playlist is saved afterwards.
     * <p>
     * Errors have broadcast action {@value #BROADCAST_ERROR} which contains an extra named {@value #EXTRA_STATUS}
     * set to ERROR_EXPANDING or CANCELLED_EXPANDING. Use the value {@value #EXTRA_PLAYLIST_ID} to identify the playlist
     * that had the error.
     */
    private static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";

    /**
     * Action to save the current playlist.
     * <p>
     * The result is broadcast when completed to indicate success or failure using broadcast actions
     * {@value #BROADCAST_PLAYLIST_SAVED} and {@value #BROADCAST_ERROR} respectively.
     * <p>
     * The broadcast event for successfully saved playlists contains an extra named {@value #EXTRA_FILENAME} set to the
     * name of the file the playlist was saved to.
     * <p>
     * Error broadcasts contain an extra named {@value #EXTRA_STATUS}. This extra has a value appropriate to describe the
     * error.
     */
    private static final String ACTION_SAVE = actionPrefix() + "action.SAVE";

    /**
     * Action to cancel the running operation.
     * <p>
     * Cancellation sets a flag, cancels the running loader and expander and stops the service.
     */
    private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the shared preferences holding the status of the last operation.
     */
    private static final String STATUS_PREFERENCES = "com.mivorio.dev516441.app520548.Radio134873.PlaylistManager";

    /**
     * Preference key of the status of the last operation.
     */
    private static final String STATUS_EXTRA = "STATUS";

    /**
     * Maximum age of a loaded playlist when the load intent does not specify one (one day).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The current playlist being manipulated.
     * <p>
     * The expand and save actions operate on this playlist; successful load and expand actions replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * The status of the last operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used to load and save playlists in persistent storage.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Used to expand playlists.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Manager for broadcast messages.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Nothing in this class resets this flag once it is set, so every later load or expand handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that loads a playlist from local storage.
     *
     * @param context The context to pass to the Intent constructor.
     * @param filename The file name of the playlist to load.
     * @return the Intent representing the specified load operation.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio134873_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so this intent accepts a stored
        // playlist of any age; DEFAULT_MAX_AGE_MILLISECS applies only when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio134873_PlaylistManager() {
        super("Radio134873_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only to receivers in this app's process.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread, while
        // onHandleIntent runs queued intents one at a time on a worker thread, so a cancel can
        // reach a running load or expand.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if ( store != null ) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled when the service is destroyed; only a pending or
        // running load is.
        if ( (status != PlaylistStatus.SAVING) ) {
            if ( store != null) {
                if ( store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ( expander != null  &&  (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails at once. The error broadcast carries no filename
            // extra when the name is null.
            if (filename == null  ||  "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null); //... nothing to specify the playlist
            } else {
                final Playlist playlist =  loadPlaylist(filename, maxAge);
                // Any of the three cancel signals discards a loaded playlist and reports
                // CANCELLED_LOADING; currentPlaylist keeps its old value.
                if ( cancelled  ||  (store != null  && store.isCancelled()) || (expander != null  && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); //... nothing to specify the playlist.
                } else {
                    // The NOT_LOADED status comes from loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING. If the loader failed or was cancelled without throwing, it
                    // stays LOADING.
                    if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        currentPlaylist = playlist;
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
            // source partway through the expansion.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = sourcePlaylist.id;
            // The caller must supply all four resource ids; a missing extra leaves 0, which
            // getStringArray cannot resolve.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. With the flag set, savePlaylist then rejects it
            // and reports ERROR_SAVING after the expanded broadcast.
            final boolean willSave = !"".equals(filename)  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
            } else if (sourcePlaylist != null) {
                final Resources res =  getResources();
                // expander is assigned before the arrays are read, so a cancel from onStartCommand
                // can reach it while expand() runs.
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] descriptions = res.getStringArray(descriptionsId);
                        final String[] typesString = res.getStringArray(typesId);
                        expander.album = sourcePlaylist.album;
                        expander.artist = sourcePlaylist.artist;
                        expander.artworkUrl = sourcePlaylist.artworkUrl;
                        expander.genre = sourcePlaylist.genre;
                        playlist = expander.expand(files, titles, descriptions, typesString).build();
                    }
                }
            }
            // Cancellation is checked before the result, so a cancelled expansion is discarded
            // even if build() returned a playlist.
            if ( expander != null  && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the incomplete source playlist, before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the expanded playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
                // Receivers get PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR from the
                // save.
                if (willSave) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent is handled, not when the
            // intent was sent.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns null for a missing, stale, failed or cancelled load. Only a fresh playlist is
     * returned, and only then is AudioService notified. Replaces store so a cancel reaches this
     * loader.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if ( !store.isCancelled()  &&  !store.hasFailed()) {
                    // The age is measured from the time taken before load started. For example,
                    // with maxAge 86400000 and a timestamp 25 hours old, age is 90000000, so the
                    // playlist is STALE. A timestamp in the future gives a negative age and is
                    // STALE unless maxAge is 0 or less.
                    long age = now - store.timestamp;
                    if ( maxAge <=  0  ||  (age >= 0  &&  age <= maxAge)) {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, sends an ERROR_SAVING broadcast without
     * touching storage. Otherwise exactly one SAVED or ERROR broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // store is replaced by a saving loader, so a cancel arriving during the save marks this
        // loader rather than an earlier one.
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The status is kept in the field for broadcasts and in shared preferences so other components
     * can poll it. commit() writes synchronously, so each status change costs a write on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_EXTRA, status);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must be set before calling, because the broadcast reports its current name.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null  &&  preferences.contains(STATUS_EXTRA)) {
            String name = preferences.getString(STATUS_EXTRA, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if ( preferences != null ) {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.LOADING  ||  lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus lastStatus = readStatus(context);
        return lastStatus == PlaylistStatus.SAVING  ||  lastStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The action constants are built from this prefix, and the broadcast actions spell out the
     * same prefix.
     */
    public static String actionPrefix() {
        return "com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.";
    }
}
