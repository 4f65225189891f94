/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches each queued action to
 * loadPlaylist, the expander or savePlaylist, while cancel requests are caught in onStartCommand
 * so they take effect during a running job instead of waiting in the queue. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static
 * isLoading/isExpanding/isSavingOrExpanding checks can read it from any Context. The static
 * currentPlaylist passes the loaded or expanded playlist from one request to the next, and EXPAND
 * and SAVE both read it.
 */
package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for the logistics of loading, expanding, saving playlists. Broadcasts events for
 * things like playlist loaded, playlist saved, errors.
 */
public class Radio134933_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every broadcast from this service goes through it, so they are
     * delivered only inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Both workers are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the in-memory copy of the last status; setStatus also writes it to preferences.
     * broadcastError and the not-loaded broadcast send this field's name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, every later load
     * or expand on this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private static final String PACKAGE_NAME = "com.mivorio.dev516441.app520548.Radio134933";

    /**
     * Clients must use these exact action strings; getActionPrefix exposes the shared prefix.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a different prefix from the actions, so receivers must read them through these
     * constants and not rebuild them from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String PLAYLISTS_PREF_NAME = "com.mivorio.dev516441.app520548.Radio134933.PlaylistManager";

    private static final String PLAYLIST_PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance: LOAD and EXPAND set it, and
     * EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;

    public Radio134933_PlaylistManager() {
        super("Radio134933_PlaylistManager");
    }

    /**
     * The status name is always attached; filename and playlist id are added only when non-null,
     * so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, defaulting to UNKNOWN when nothing is stored yet. Enum.valueOf
     * throws if the stored string is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLISTS_PREF_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PLAYLIST_PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Builds an explicit LOAD request for this service. The max age is set to 0, which turns off
     * the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio134933_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the age check
        return result;
    }

    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise it
     * returns null and the status says why. If the loader is cancelled or fails without throwing,
     * no status is set here, so the earlier LOADING remains.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long start = System.currentTimeMillis();
                this.loader.load(this, playlistFilename);
                if (!(this.loader.isCancelled() || (this.loader.hasFailed()))) {
                    // Age of the file is start minus the loader's timestamp. With maxAge 50000,
                    // start 100000 and timestamp 40000, diff is 60000, which exceeds the limit, so
                    // the status becomes STALE and null is returned. A timestamp later than start
                    // gives a negative diff and is also treated as stale.
                    long diff = start - this.loader.timestamp;
                    if (!((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs)))) {
                        result = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent publishes the
                        // playlist as currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null or empty filename or a null playlist skips straight to ERROR_SAVING and an error
     * broadcast. On success the early return skips that error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one wrapping the playlist, so onDestroy sees this save
            // loader. onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the next line of the caller,
     * such as a broadcast, runs.
     */
    private void saveStatus(String keyName, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PLAYLISTS_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PLAYLIST_PREF_STATUS, status);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Polling helpers for other components. They read the stored value, not the field, so they
     * work without a reference to the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so callers waiting for a playlist also wait while one is
     * being expanded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled on shutdown unless a save is in
        // progress, so a write is not interrupted by the service stopping.
        if ((status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if ((this.loader.isRunning() || (this.loader.isPending()))) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD marks LOADING first, so isLoading is true for the whole load. A missing max-age
            // extra defaults to 24 hours (86,400,000 ms).
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
                if ((filename != null) && ((!"".equals(filename)))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load counts as cancelled if the CANCEL flag, the loader or an expander
                    // reports it. In that case CANCELLED_LOADING replaces whatever status
                    // loadPlaylist set.
                    if (!((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent myIntent = new Intent();
                                myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                myIntent.putExtra(EXTRA_FILENAME, filename);
                                myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(myIntent);
                            }
                        } else {
                            Intent myIntent = new Intent();
                            myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            myIntent.putExtra(EXTRA_STATUS, this.status.name());
                            myIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(myIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    // The source id is kept so error broadcasts can name the source playlist even
                    // when the expansion produced nothing.
                    String sourceId = source.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not the empty string. A null
                    // filename still reads it, and savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(source.id, source.baseUrl);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descrResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copy the source playlist's base properties
                                    expander.type = source.type;
                                    expander.flags = source.flags;
                                    expander.category = source.category;
                                    expander.extra = source.extra;
                                    result = expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander wins over a built result, so a playlist finished just
                    // as cancel arrived is dropped and reported as CANCELLED_EXPANDING.
                    if (!((this.expander != null) && this.expander.isCancelled())) {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist, while currentPlaylist
                            // becomes the expanded result.
                            AudioService.onPlaylistExpanded(source);
                            if (result != null) {
                                Intent myIntent = new Intent();
                                myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                myIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                this.broadcastManager.sendBroadcast(myIntent);
                            }
                            // Saving happens after the EXPANDED broadcast, so listeners get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourceId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so CANCEL flips the
     * flags and stops workers at once, even while onHandleIntent is busy. The cancel intent is
     * still passed on and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the queued work is done, which leads to onDestroy
                // cancelling any loader or expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
