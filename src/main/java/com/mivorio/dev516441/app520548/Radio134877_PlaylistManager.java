/*
 * Runs playlist work off the main thread: it loads a playlist from a named file, expands the
 * currently loaded playlist from string-array resources, saves a playlist, and cancels whatever is
 * running. LOAD, EXPAND and SAVE are queued and handled one at a time by onHandleIntent, while
 * CANCEL takes effect at once in onStartCommand so it can reach a loader or expander already at
 * work. Every status change goes to a volatile field and to SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any ContextWrapper. Results are
 * announced as local broadcasts. A successful load or expansion also lands in the static
 * loadedPlaylist, which EXPAND and SAVE read, so EXPAND fails unless a playlist was loaded or set
 * first.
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

public class Radio134877_PlaylistManager extends IntentService {
    /**
     * onHandleIntent and onStartCommand match intents against these action strings, and each
     * begins with the getActionPrefix value.
     */
    private static final String LOAD = "com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.action.CANCEL";

    /**
     * Set in onCreate and used by every broadcast method below.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Its name fills the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so that CANCEL and onDestroy can reach the loader or expander while it is
     * working on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this class, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance. The load and expand broadcast methods and
     * setLoadedPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.";
    }

    /**
     * Reads the persisted status, not the field, so it works without a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it too, so during an expansion both
     * methods return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
     * positive limit. Without this extra, onHandleIntent would use its one-day default.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Radio134877_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio134877_PlaylistManager() {
        super("Radio134877_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the save's loader, so it is not marked cancelled.
        // Only a load's loader is.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename;
        int salientResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String playlistId;

        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // The status is set before the filename is checked, so a bad filename moves it
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long playlistMaxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null filename gives an error broadcast with no FILENAME extra, and an empty
                // one gives an extra holding "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, playlistMaxAgeMillis);

                // Cancellation is checked after loading returns, and it beats a result: a playlist
                // loaded before CANCEL arrived is dropped and never broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // The status stays FRESH from loadPlaylist, and the broadcast method also
                    // stores the playlist statically.
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the loader failed without throwing.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken as a local so that a later change to the static field cannot swap the
                // source in the middle of an expansion.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each missing resource id defaults to 0 and is passed straight to getStringArray.
                salientResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                // For example, a true flag with filename "" gives no save. A null filename passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Once cancelled, no expansion is attempted, and an error carrying the source
                // playlist's id is broadcast.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    playlist = expandPlaylist(sourcePlaylist, salientResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // onPlaylistExpanded gets the source playlist. broadcastPlaylistExpanded then
                    // replaces the static field with the expanded playlist, and that expanded
                    // playlist is the one saved.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds right now. A null playlist, or a null or
                // empty filename, ends in an ERROR_SAVING broadcast.
                filename = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the flags set here are seen
        // by a job already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;

                // The loader is stopped by setting its state directly, and the expander by its
                // cancel method.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() with no start id asks the whole service to stop, including the
                // intents still queued.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued here, and onHandleIntent does nothing
        // with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long playlistMaxAgeMillis) {
        Playlist newPlaylist = null;

        // A new loader is made for each load and kept in the field for the whole load call.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is captured before loading, so the age is measured from when
                // the request began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with a limit of 86400000 ms and a timestamp 90000000 ms before
                    // now, the age is over the limit, so the status is STALE and no playlist is
                    // created. A timestamp in the future (negative age) is also stale.
                    if (playlistMaxAgeMillis > 0 && (age < 0 || age > playlistMaxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // createPlaylist runs only after the load succeeded, was not cancelled,
                        // and passed the age check.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass.
                // This gives a distinct NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /** Returns null if the resources are unavailable. */
    private Playlist expandPlaylist(final Playlist playlist,
                                    final int salientResId,
                                    final int titlesResId,
                                    final int descriptionsResId,
                                    final int typesResId) {
        Playlist expandedPlaylist = null;
        // If resources are null, the method returns null and the caller reports ERROR_EXPANDING.
        Resources resources = getResources();
        if (resources != null) {
            // Stored in the field so that CANCEL can stop it mid-expansion and onHandleIntent can
            // check isCancelled afterwards.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                // An id that names no resource, such as the default 0, makes getStringArray throw
                // Resources.NotFoundException, and nothing here catches it.
                final String[] salient = resources.getStringArray(salientResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] types = resources.getStringArray(typesResId);

                // Copies the source's metadata so that the expanded playlist keeps it.
                expander.description = playlist.description;
                expander.artworkUrl = playlist.artworkUrl;
                expander.artist = playlist.artist;
                expander.album = playlist.album;

                expandedPlaylist = expander.expand(salient, titles, descriptions, types).build();
            }
        }

        return expandedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Only this guard and a failed save reach the ERROR_SAVING broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist replaces the field. The SAVING status set just above
            // is what keeps onDestroy from marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below. An IOException instead falls through
                // to ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step. commit writes synchronously, so once this
     * returns, readStatus elsewhere sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // A stored name that is not a constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void persistStatus(final String key, final PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The static field is assigned before sending, so receivers that call getLoadedPlaylist get
     * this playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // save loaded playlist in static field:
            loadedPlaylist = playlist;

            broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // save loaded playlist in static field:
            loadedPlaylist = playlist;

            broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Receivers learn the reason for the failure from the STATUS extra.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when they are non-null, so receivers must handle
     * either one being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
