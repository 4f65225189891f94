/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome through LocalBroadcastManager broadcasts. Every status change is kept
 * in a volatile field and also written to a private SharedPreferences file, which the static
 * isLoading, isSaving and isExpanding methods read from any context. The playlist produced by a
 * load or an expansion is kept in a static field: EXPAND works on it, so a successful LOAD must
 * come first, and SAVE writes it out. Cancel requests are caught in onStartCommand before they are
 * queued, and they set flags that the worker checks after loading or expanding.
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
 * Handles asynchronous requests (typically started via a {@link Intent}) to process
 * playlists in background threads, for example loading, expanding or saving.
 */
public class Radio134879_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from getActionPrefix, so they all share one namespace;
     * the extra keys use a separate literal prefix.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
    /**
     * Only createLoadIntent sets this extra, and it sets 0, which turns off the staleness check in
     * loadPlaylist; a LOAD intent without it gets a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-ID extras are read only by EXPAND, and each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent reads and replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class resets the flag, so after one cancel every later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Creates an {@link IntentService}.
     */
    public Radio134879_PlaylistManager() {
        super("Radio134879_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.";
    }

    /**
     * A max age of 0 means the stored playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String uri) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio134879_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, uri);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as saving here and as loading in isLoading, so both return true during an
     * expansion.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, and falls back to UNKNOWN
     * when the key is absent; valueOf throws IllegalArgumentException if the stored text names no
     * constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled only when the status is not SAVING, so a save in progress
        // is left to finish; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link Context#stopService(Intent)}.
     *
     * @see #onStartCommand
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String folder = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 1000 × 60 × 60 × 24 is 86,400,000 ms, one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
            // A null or empty folder skips loading and is reported as ERROR_LOADING.
            if (folder != null && !"".equals(folder)) {
                final Playlist playlist = loadPlaylist(folder, maxAgeMillis);
                // The expander check uses the field left by an earlier EXPAND, so a cancelled
                // expansion also makes a later load in this instance report CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(folder, null);
                    return;
                }
                // A non-null result becomes the current playlist and is announced with its id; a
                // null result is announced as not loaded, with the status that explains why.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, folder);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader was cancelled or failed
                    // without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, folder);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(folder, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a current playlist; without one the request ends at once with
            // ERROR_EXPANDING and no playlist id.
            final Playlist playlist = getCurrentPlaylist();
            Playlist expandedPlaylist;
            if (playlist != null) {
                final String currentPlaylistId = playlist.id;

                final int menuItemsRootResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int menuItemTitlesRootResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsRootResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesRootResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String folder = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string is rejected here; a null folder still enables the save,
                // which savePlaylist then reports as ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(folder) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                // Skip the expansion if a cancel request has already arrived
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before it runs, so onStartCommand or
                        // onDestroy can cancel it during expand.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            // The four arrays are passed to expand side by side, one entry per
                            // menu item.
                            final String[] menuItemUri = resources.getStringArray(menuItemsRootResId);
                            final String[] menuItemTitles = resources.getStringArray(menuItemTitlesRootResId);
                            final String[] menuItemDescriptions = resources.getStringArray(descriptionsRootResId);
                            final String[] menuItemTrackTypes = resources.getStringArray(trackTypesRootResId);

                            // Copy properties from the loaded playlist
                            expander.baseUrl = playlist.baseUrl;
                            expander.coverUrl = playlist.coverUrl;
                            expander.location = playlist.location;
                            expander.sortOrder = playlist.sortOrder;

                            expandedPlaylist = expander.expand(menuItemUri, menuItemTitles, menuItemDescriptions, menuItemTrackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // The expansion may have been cancelled while it was running
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion; the expanded
                    // one is the one announced and made current below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread, so the persisted status goes
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpand)
                        savePlaylist(expandedPlaylist, folder);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if none has been loaded or expanded yet,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load finished, did not fail and is not stale; in every
     * other case it returns null with the reason in status. Example: with maxAgeMillis 3,600,000
     * and a stored timestamp 7,200,000 ms before the start, age is 7,200,000, which is more than
     * the limit, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(final String folder, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The start time is taken before load, so the time spent loading does not count
                // toward the age.
                final long tsLoadStart = System.currentTimeMillis();
                loader.load(this, folder);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    PlaylistStatus isStale = null;
                    // A playlist older than maxAgeMillis (when positive) is not used
                    final long age = tsLoadStart - loader.timestamp;
                    // A negative age, meaning a timestamp later than the start of the load, also
                    // counts as stale; a maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
                        isStale = PlaylistStatus.STALE;

                    if (isStale == null) {
                        // The playlist is built and AudioService is told only on the fresh path; a
                        // stale load still leaves the loader's data unused.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else setStatus(isStale);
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

    private void savePlaylist(final Playlist playlist, final String folder) {
        // A missing playlist or a null or empty folder is reported as ERROR_SAVING before the
        // loader field is touched.
        if (playlist == null || folder == null || "".equals(folder)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(folder, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the loader field, and the status is already SAVING, so onDestroy
            // will not mark this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, folder);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(folder);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(folder, null);
            }
        }
    }

    /**
     * The field is updated first, so a broadcast built right after this call carries the new
     * status name.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The current status name is always included; folder and playlist id are added only when
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(final String folder, final String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (folder != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, folder);
        if (currentPlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String folder) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, folder);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus in any component of the
     * process sees the new value; this blocking write is acceptable because it runs on the worker
     * thread.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
