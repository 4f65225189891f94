/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it back to a file. Each result is reported
 * through local broadcasts built from the constants below. A status is kept in a volatile field
 * and mirrored into SharedPreferences, so the static isLoading/isSaving/isExpanding helpers can
 * answer from any component without an instance. A successful load or expand stores its playlist
 * in the static currentPlaylist, which later expand and save requests read, so those requests
 * depend on an earlier load or on setCurrentPlaylist. Cancel requests are caught in onStartCommand
 * so they reach work that is already running.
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

public class Radio134884_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, while extras use EXTRA_PREFIX, which lacks the
     * Radio134884 segment; receivers must match the full composed strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134884.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.";

    /**
     * Loads the specified playlist. If the load is successful, the playlist is
     * handed to AudioService and a PLAYLIST_LOADED broadcast is sent.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Tells the playlist manager to expand the current loaded playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Writes currentPlaylist to EXTRA_FILENAME and ends with either BROADCAST_PLAYLIST_SAVED or
     * BROADCAST_ERROR.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Handled in onStartCommand; the branch in onHandleIntent does nothing.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS holding the status name at send time, plus the filename and playlist id
     * when they are known.
     */
    public static final String BROADCAST_ERROR= ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Sent when a load returns null without being cancelled; EXTRA_STATUS is then STALE,
     * NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported failure.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of zero or less disables the age check; if absent, the load path uses one day
     * (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The status preferences file is read by the static helpers, so its name and PREF_STATUS must
     * stay in step with readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134884.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives a single service instance; expand and save read it, and it is replaced
     * only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save, so cancel and onDestroy act on the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio134884_PlaylistManager() {
        super("Radio134884_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off staleness checks, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Radio134884_PlaylistManager.ACTION_LOAD, null, context, Radio134884_PlaylistManager.class);
        intent.putExtra(Radio134884_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio134884_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread immediately, whereas onHandleIntent would see the
        // cancel only after queued work finished. The intent is still passed to super, so it is
        // also queued.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a save run to completion.
        if(status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING and no loader is
            // created.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // This is checked after loading, so a cancelled request is reported as an error even
            // if the file loaded. By then AudioService.onPlaylistLoaded may already have run
            // inside loadPlaylist.
            if(cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(loadedPlaylist != null) {
                if(loadedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot of the static field, so the rest of the branch uses one playlist
            // even if setCurrentPlaylist is called meanwhile.
            final Playlist originalPlaylist = currentPlaylist;
            if(originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final Playlist expandedPlaylist;
            final String playlistId = originalPlaylist.id;
            // An absent resource-id extra yields 0, which Resources.getStringArray rejects with
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. If the flag is set, savePlaylist then rejects the
            // null and reports ERROR_SAVING after the expand itself succeeded.
            final boolean saveAfterExpanding = !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                expandedPlaylist = null;
            } else if(originalPlaylist != null) {
                final Resources resources = getResources();
                if(resources == null) {
                    expandedPlaylist = null;
                } else {
                    // The expander copies the original's folder, extension, prefix and sourceType,
                    // so added entries resolve the same way as existing ones.
                    playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                    if(playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.folder = originalPlaylist.folder;
                        playlistExpander.extension = originalPlaylist.extension;
                        playlistExpander.prefix = originalPlaylist.prefix;
                        playlistExpander.sourceType = originalPlaylist.sourceType;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }
            } else {
                expandedPlaylist = null;
            }
            // Cancellation during expand() overrides any result, and currentPlaylist is left
            // unchanged.
            if(playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the original playlist before currentPlaylist is swapped for
                // the expanded one.
                AudioService.onPlaylistExpanded(originalPlaylist);
                if(expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so listeners then see SAVING
                // followed by SAVED or ERROR_SAVING.
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
            final Playlist playlistToSave = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error, setting
     * the matching status in the last three cases. Only the FRESH path builds a playlist and
     * notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        final Playlist loadedPlaylist;
        if(playlistLoader != null) {
            try {
                // The time is taken before load() runs, so age is measured from the request time,
                // not from the moment loading ends.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    loadedPlaylist = null;
                } else {
                    final long age = now - playlistLoader.timestamp;
                    // Example: timestamp 1,000, now 86,402,000 gives age 86,401,000, which exceeds
                    // 86,400,000, so the result is STALE. A timestamp in the future gives a
                    // negative age and is also STALE.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    } else {
                        loadedPlaylist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving replaces playlistLoader, and onDestroy skips cancelling it while the status is
        // SAVING, so a save in progress finishes.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes both to the field used in broadcasts and to preferences for the
     * static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously on this worker thread, so a readStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status.name() is read here, so callers must call setStatus before broadcasting the
        // error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads preferences rather than the field, so it works without a running service. The status
     * survives restarts, so a process killed mid-expand can leave EXPANDING stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as saving too, because an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
