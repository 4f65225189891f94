/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through LocalBroadcastManager broadcasts. Every step goes
 * through setStatus, which keeps a volatile in-memory status and also commits its name to
 * SharedPreferences, so other components can ask isLoading, isExpanding or isSaving without
 * binding to the service. The static currentPlaylist links the actions: a successful load or
 * expand stores its result there, and EXPAND and SAVE read it, so they need an earlier load or a
 * setCurrentPlaylist call. CANCEL intents are handled in onStartCommand on the main thread, which
 * flags cancellation and stops the active loader or expander.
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
public class Radio134928_PlaylistManager extends IntentService {

    /**
     * Extra keys use this prefix, while actions and broadcast names are built from
     * getActionPrefix(), which returns a different string.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.extra.";

    /**
     * A static method call inside a static initializer is legal, so these action names are fixed
     * when the class is initialised.
     */
    final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 turns off the staleness check in loadPlaylist. When the extra is missing,
     * onHandleIntent uses 24 hours instead.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Name of the private preferences file that stores the status under KEY_STATUS, for readers in
     * other components.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134928.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread, so
     * it is volatile for cross-thread visibility.
     */
    private volatile boolean cancelled;
    /**
     * Holds the active loader or saver, so onStartCommand and onDestroy can cancel it from the
     * main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and with the static accessors. EXPAND uses
     * it as the root and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Radio134928_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Radio134928_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with max age 0, so loadPlaylist accepts a file with any
     * timestamp.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Radio134928_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return load;
    }

    /**
     * Returns null for a stale, cancelled, failed, missing or unreadable file. The status it sets
     * tells these cases apart. Example: with the 24-hour limit (86,400,000 ms) and a timestamp
     * from 25 hours ago, the age is 90,000,000, which is over the limit, so the status becomes
     * STALE.
     */
    private Playlist loadPlaylist(final String filename, final long MaxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before the file is read, so the age is measured from the start
                // of the request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // a cancelled or failed read leaves the status untouched
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMilliseconds = currentTimeMillis - loader.timestamp;

                    // A negative age means a timestamp in the future, and it is treated as stale
                    // as well.
                    if (MaxAgeMilliseconds > 0 && (playlistAgeMilliseconds < 0 ||
                            playlistAgeMilliseconds > MaxAgeMilliseconds)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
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

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app520548.Radio134928.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this instance, and IntentService calls onHandleIntent only
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver during a save, so the SAVING check keeps a save
        // running while a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Written on the worker thread and read in onDestroy on the main thread. Persisted copies are
     * read back with readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load whatever its result, so a cancel that
                    // arrives during the read is reported as CANCELLED_LOADING rather than as not
                    // loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The receiver gets the status name that loadPlaylist left, for
                            // example STALE or NOT_FOUND.
                            broadcastPlaylistNotLoaded(status, filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The root is read once into a local, so a concurrent setCurrentPlaylist cannot
                // change it partway through the expansion.
                final Playlist rootPlaylist = currentPlaylist;
                String rootPlaylistId = null;
                Playlist expandedPlaylist = null;

                if (rootPlaylist != null) {
                    rootPlaylistId = rootPlaylist.id;
                    // Each ID must refer to a string-array resource. With the default of 0,
                    // getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(Radio134928_PlaylistManager.EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename that is not empty.
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylist.id);
                    } else {
                        if (rootPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(rootPlaylist.id,
                                        rootPlaylist.title);
                                if (expander != null) {
                                    String[] files =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // Copies the root's metadata so the expanded playlist keeps
                                    // the same creator, info, annotation and image.
                                    expander.creator = rootPlaylist.creator;
                                    expander.info = rootPlaylist.info;
                                    expander.annotation = rootPlaylist.annotation;
                                    expander.image = rootPlaylist.image;
                                    expandedPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the root playlist. The broadcast call below then
                        // replaces currentPlaylist with the expanded one, so a later SAVE writes
                        // the expanded playlist.
                        AudioService.onPlaylistExpanded(rootPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // Moves the status on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rootPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. If nothing has been loaded, expanded or set yet,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect during the
     * current job instead of waiting behind it. The CANCEL intent is still queued by super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ends the service, and onDestroy then cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist and a null or empty filename before any I/O. Otherwise it wraps the
     * playlist in a new loader that writes it out, reporting SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each change is written to the field and to preferences together, so in-process readers and
     * readStatus callers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        currentPlaylist = playlist;
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_PLAYLIST_LOADED).
                addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename).
                putExtra(EXTRA_PLAYLIST_ID, playlist.id));
    }

    /**
     * The status extra is taken from the field and gives the reason the playlist was not loaded.
     */
    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_PLAYLIST_NOT_LOADED).
                addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS,
                this.status.name()).putExtra(EXTRA_FILENAME, filename));
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_PLAYLIST_EXPANDED).
                addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_PLAYLIST_ID, playlist.id));
    }

    /**
     * The status extra is always set. The filename and playlist ID are added only when they are
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorNotice = new Intent().setAction(BROADCAST_ERROR).
                addCategory(Intent.CATEGORY_DEFAULT);
        errorNotice.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorNotice.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorNotice.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorNotice);
    }

    private void broadcastPlaylistSaved(String filename) {
        broadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_PLAYLIST_SAVED).
                addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * commit() writes synchronously on the worker thread, so the status is stored before the
     * matching broadcast goes out. The enum name is stored so readStatus can rebuild it with
     * valueOf.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns true during EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true during EXPANDING as well as SAVING, since an expansion may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum name
     * would make valueOf throw IllegalArgumentException, but storeStatus writes only name()
     * values.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.
                    name()));
        }
        return status;
    }

    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
