/*
 * Runs playlist loading, expansion and saving as queued background jobs, driven by intent actions,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and
 * SAVE on the worker thread. Loading and saving go through a Playlist.PlaylistLoader, and
 * expansion goes through a Playlist.PlaylistExpander filled from four string-array resources. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static query
 * helpers can read the state from any context. The static currentPlaylist carries a loaded
 * playlist into later EXPAND and SAVE requests, and a CANCEL intent handled in onStartCommand
 * interrupts work that is already running.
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

public class Radio134905_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name
     * into their STATUS extra, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile; it
     * is never reset, so it lasts for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or the saver of the current save, so cancellation and
     * onDestroy can reach whichever operation is running.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Shared across service instances: LOAD and EXPAND replace it on success, and EXPAND and SAVE
     * read it as their input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio134905_PlaylistManager() {
        super("Radio134905_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for the named playlist file; the caller still has to start the service
     * with it.
     */
    static Intent createLoadIntent(final Context context, final String name) {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.LOAD", null,
                context, Radio134905_PlaylistManager.class);
        // A zero duration disables the staleness check, so the playlist will always be loaded.
        final long maxStaleTimeMillis = 0;
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", name);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleTimeMillis);
        return intent;
    }

    /**
     * Loads the specified playlist in the calling thread.
     * 
     * @param name Name of playlist file (not the full file path).
     * @param maxStaleTimeMillis Maximum time between now and the last modified time of the file in
     *            order for the file to be loaded. If the last modified time is greater than this
     *            value, the status is set to PlaylistStatus.STALE.
     */
    private Playlist loadPlaylist(final String name, final long maxStaleTimeMillis) {
        // Stays null unless the file loads and passes the staleness check, which is what
        // onHandleIntent uses to choose between the loaded and not-loaded broadcasts.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before loading so the age is measured from the moment the request started.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, name);
                // On cancel or failure nothing is set here, so the status stays LOADING;
                // onHandleIntent then reports CANCELLED_LOADING or a not-loaded broadcast that
                // carries LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Loading was cancelled or aborted.
                } else {
                    final long lastModifiedDuration = now - playlistFile.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale. For
                    // example, with the one-day default of 86400000 ms and a file written two days
                    // ago, the age is 172800000 ms, so the status becomes STALE and null is
                    // returned.
                    if (maxStaleTimeMillis > 0 && (lastModifiedDuration < 0 || lastModifiedDuration > maxStaleTimeMillis)) {
                        // This file is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the PLAYLIST_LOADED broadcast goes out in
                        // onHandleIntent.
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

    /**
     * Common prefix of this service's action strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status that setStatus persisted; UNKNOWN is returned when nothing has been stored
     * yet. Enum.valueOf throws if the stored text is not a constant name, so only setStatus should
     * write this key.
     */
    private static PlaylistStatus readStatus(final ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences p = w.getSharedPreferences("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager",
                Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS")) {
            status =  PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because a Context is needed; every broadcast
        // helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abort playlist loading.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {

            // Cancel playlist expansion.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
        // while the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever loader or
                // expander is still pending or running.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL also arrives there
        // later and is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                // Without this extra, files older than one day (86400000 ms) are reported as
                // STALE; createLoadIntent passes 0 to switch the check off.
                final long maxStaleTimeMillis = intent.getLongExtra(
                        "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxStaleTimeMillis);
                    // Checked after loading because a CANCEL may have marked the loader or
                    // expander while load() was running.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled() ) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING after a failed load.
                        broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Expansion works on whatever LOAD or an earlier EXPAND left in currentPlaylist;
                // the id is kept for the error broadcasts.
                Playlist playlist = currentPlaylist;
                final String id = playlist != null ? playlist.id : null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // All four array ids must name string-array resources;
                    // Resources.getStringArray throws for an id such as the default 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, while a missing one with the flag set
                    // reaches savePlaylist and ends in ERROR_SAVING.
                    final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps its creator, annotation, info and image.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.info = playlist.info;
                                playlistExpander.image = playlist.image;
                                p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked first because a CANCEL can arrive through onStartCommand while
                    // expand() runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as currentPlaylist, so a
                            // later SAVE writes the expanded version.
                            currentPlaylist = p;
                            broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs on the same worker thread right after the broadcast and
                        // sends its own SAVED or ERROR broadcast.
                        if (saveExpanded) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expansion stored; a null playlist ends
                // in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Writes the playlist to the named file through a PlaylistLoader and reports SAVED or
     * ERROR_SAVING; a null playlist or a null or empty filename fails before any I/O.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile so that onDestroy, seeing SAVING, leaves this write alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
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

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /** Saves the status under the given key in this service's shared preferences. */
    private void saveStatusPref(final String name, final PlaylistStatus status) {
        final SharedPreferences p = getSharedPreferences("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager",
                Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status; the filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev516441.app520548.Radio134905.PlaylistManager.broadcast.ERROR");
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
