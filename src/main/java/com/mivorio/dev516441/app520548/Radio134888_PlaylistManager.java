/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so static helpers such as isLoading can query progress
 * from any ContextWrapper without a service instance. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name. The loaded or expanded playlist is held in a
 * static field that later expand and save requests read, so a load or setCurrentPlaylist must come
 * first for those to succeed. A cancel intent is caught in onStartCommand on the main thread and
 * marks the running loader or expander cancelled.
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
 * An {@link IntentService} which loads, expands and saves the current playlist. Progress is reported
 * through local broadcasts and the last status is kept in shared preferences.
 */
public class Radio134888_PlaylistManager extends IntentService {

    /**
     * Shared prefix of every action and broadcast string here, also returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134888.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent extras for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string; see the EXPAND branch of onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that keeps the last status under PREF_STATUS; it outlives the service
     * instance, so readStatus still sees the last status written after the service has stopped.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134888.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and survives the service being destroyed; LOAD and
     * EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current LOAD or SAVE step; replaced on each of those steps and marked
     * CANCELLED by a cancel intent or by onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio134888_PlaylistManager() {
        super("Radio134888_PlaylistManager");
    }

    /**
     * Create an Intent which loads the playlist stored in the given file, whatever its age.
     *
     * @param context  the {@link android.content.Context} to use
     * @param filename the file to load
     * @return an Intent that can be passed to startService to load the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio134888_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so the file is used however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished without cancel or failure and passed the
     * age test; every other outcome returns null and leaves the reason in status. Example: maxAge
     * 86,400,000 with a file saved 90,000,000 ms ago gives age > maxAge, so status becomes STALE
     * and null is returned.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is read before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, name);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    long age = now - playlistStore.timestamp;
                    // A negative age means the stored timestamp lies after now; that counts as
                    // stale too.
                    if ((maxAge > 0l) && ((age < 0l) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service use the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a loading error, and
                // nothing is logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each status change is committed to preferences synchronously, so readStatus in other
     * components sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, this.status);
    }

    private void savePlaylist(Playlist playlist, String playlistName) {
        // Rejects a null playlist or a null or empty name before any file work, reporting
        // ERROR_SAVING through an error broadcast.
        if ((playlist == null) || (playlistName == null) || ("".equals(playlistName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, (String) null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, playlistName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistName);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, (String) null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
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

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                retVal = PlaylistStatus.valueOf(value);
            }
        }
        return retVal;
    }

    private void saveStatus(String statusName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts for both isSaving and isLoading, so both report true for the whole expand
     * step.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper calls broadcastManager without a null check, so it has to be set
        // here before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; only a pending or running load is marked
        // CANCELLED when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted by the system;
        // such a request is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the name is validated, so an invalid request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default max age is 24 hours (1000 × 60 × 60 × 24 =
                // 86,400,000 ms); createLoadIntent always supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
                if (playlistName == null || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, (String) null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistName, maxAge);
                // Cancellation wins over any result: even a loaded playlist is discarded and
                // CANCELLED_LOADING is broadcast.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistName, (String) null);
                } else if (playlist == null) {
                    // Covers every load that produced no playlist; the status extra tells
                    // receivers which case applied, such as STALE or NOT_FOUND.
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_STATUS, status.name());
                    msg.putExtra(EXTRA_FILENAME, playlistName);
                    broadcastManager.sendBroadcast(msg);
                } else if (playlist != null) {
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced only on a successful load.
                    currentPlaylist = playlist;
                    msg.putExtra(EXTRA_FILENAME, playlistName);
                    msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a LOAD or a
                // setCurrentPlaylist call must have stored one first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                String playlistId = playlist.id;
                // Missing resource ids default to 0; getStringArray throws
                // Resources.NotFoundException for an id that names no array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a missing (null) filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                } else if (playlist != null) {
                    // Expand the playlist using the string arrays named by the intent
                    Resources res = this.getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's track data, and
                            // expand then adds the entries built from the four arrays.
                            expander.tracks = playlist.tracks;
                            expander.trackOrder = playlist.trackOrder;
                            expander.trackStates = playlist.trackStates;
                            expander.trackExtras = playlist.trackExtras;

                            Playlist.PlaylistExpander expanded =
                                    expander.expand(files, titles, descriptions, trackTypes);
                            expandedPlaylist = expanded.build();
                        }
                    }
                }
                // A cancel that arrived during expand takes precedence over the built result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service with the playlist that was expanded
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                    }

                    // Saving goes through savePlaylist, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This write makes isSaving true before the playlist and name are read;
                // savePlaylist writes SAVING again once its checks pass.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty name yields ERROR_SAVING and an error
                // broadcast.
                savePlaylist(playlist, playlistName);
            } else if (ACTION_CANCEL.equals(action)) {
                // The ACTION_CANCEL is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so cancellation takes effect here at once instead of waiting in the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to the superclass, which queues it for onHandleIntent,
        // where the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
