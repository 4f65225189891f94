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
public class Radio263860_PlaylistManager extends IntentService {
    /**
     * The same designator names the SharedPreferences file holding the status and prefixes every
     * broadcast action, so changing it also changes what receivers must listen for.
     */
    static final private String packageName = "com.mivorio.dev516441.app520548";
    static final private String managerName = Radio263860_PlaylistManager.class.getSimpleName();
    static final private String preferencesDesignator = packageName + ".Radio263860.PlaylistManager";

    /**
     * Kept volatile because the worker thread writes it while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both are volatile because onStartCommand and onDestroy cancel them from the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The last playlist that was loaded or expanded.
     */
    static private Playlist currentPlaylist;

    /**
     * Constructor
     */
    public Radio263860_PlaylistManager() {
        super(managerName);
    }

    /**
     * Creates and returns a properly formed 'load' file intent.
     * @param filename File name.
     * @return Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.LOAD", null, context, Radio263860_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
        // a cached file of any age. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a cached playlist, provided its age doesn't exceed the maximum age allowed.
     * @param location The playlist location.
     * @param maxAgeInMilliseconds The maximum age of a cached playlist file.  If it is greater than zero, files older than
     *                             this age (or with an age below zero) are considered stale and are not loaded.
     * @return The loaded playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist(final String location, final long maxAgeInMilliseconds) {
        // If the loader is cancelled or reports failure without throwing, this returns null and
        // leaves the status as the caller set it.
        Playlist playlist = null;

        // Create a fresh loader
        if ((playlistLoader = new Playlist.PlaylistLoader()) == null) {
            return playlist;
        }

        try {
            // The age is measured from the time before loading starts. For example, start 100,000
            // and file timestamp 40,000 give an age of 60,000 ms.
            final long startingMilliseconds = System.currentTimeMillis();
            playlistLoader.load(this, location);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long fileAgeInMilliseconds = startingMilliseconds - playlistLoader.timestamp;
                // A negative age (a timestamp later than the start) counts as stale only when a
                // positive max age is given.
                if (maxAgeInMilliseconds > 0L && (fileAgeInMilliseconds < 0 || fileAgeInMilliseconds > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }

        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Retrieves the action prefix for use when constructing broadcast action strings.
     * @return The action prefix.
     */
    static public String getActionPrefix() {
        // Broadcast actions are built from this prefix followed by "broadcast.<NAME>".
        return preferencesDesignator + ".";
    }

    /**
     * Set the current playlist.
     * @param playlist The playlist to set as the 'current' playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to a file.
     * @param playlist Playlist to save
     * @param location File location where playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String location) {
        // A null playlist, or a null or empty location, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && location != null && !"".equals(location)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a load, and onDestroy leaves it running while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, location);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(location);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(location, null);
    }

    /**
     * Sets (stores) the current status locally and retrievable via static methods.
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is also persisted so the static query methods, which have no service
        // instance, can read it through any context.
        saveStatusPref("STATUS", newStatus);
    }

    /**
     * Broadcasts a 'playlist saved' message locally.
     * @param location The file location where the playlist was saved.
     */
    private void broadcastPlaylistSaved(final String location) {
        Intent intent = new Intent();
        intent.setAction(preferencesDesignator + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", location);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the given status identifier locally.
     * @param key The preferences key to store the value against.
     * @param value The current playlist manager status.
     */
    private void saveStatusPref(final String key, final PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(preferencesDesignator, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a message indicating an error of some sort has occurred.
     * @param location The file location where the error occurred, if any
     * @param playlistId The playlist ID involved in the error, if any
     */
    private void broadcastError(String location, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(preferencesDesignator + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the status field, so callers must call setStatus before broadcasting.
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", status.name());

        if (location != null) {
            intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", location);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if a playlist is being expanded when this method is called.
     * @return true if a playlist is being expanded when this method is called; false otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the persisted value, so a status written earlier stays in force until
        // it is overwritten, even across process restarts.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the current playlist, if any.
     * @return the current playlist, if available; null otherwise.  The current playlist is the last playlist that was loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if a playlist is loading when this method is called.
     * @return true if a playlist is loading when this method is called; false otherwise.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); // Expanding a playlist is loading a playlist
    }

    /**
     * Returns true if a playlist is being saved when this method is called.
     * @return true if a playlist is being saved when this method is called; false otherwise.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); // Expanding a playlist can result in saving
    }

    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(preferencesDesignator, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this, and the system runs onCreate before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()) ) { // But don't force an abort on a save operation
            // The state field is set directly. The worker thread's load is expected to notice it.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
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
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // If desired action is to load a (hopefully) cached playlist...
            if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String location = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
                final long defaultMaxMilliseconds = 86400000L; // One day
                // The default applies only when the extra is absent.
                final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxMilliseconds);

                if (location == null || "".equals(location)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(location, null);
                } else {
                    Playlist playlist = loadPlaylist(location, maxAgeInMilliseconds);

                    // If the service was cancelled in the middle of the action, broadcast the fact
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(location, null);
                    }

                    // Otherwise broadcast any playlist info
                    else {
                        // currentPlaylist is updated before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(preferencesDesignator + ".broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make the new playlist the current one...
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", location);
                            broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(preferencesDesignator + ".broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // STALE, NOT_FOUND or ERROR_LOADING tell receivers why. LOADING
                            // remains when the loader failed without throwing.
                            broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", location);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

            // If desired action is to expand the current playlist
            else if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy so a later change to currentPlaylist doesn't affect this
                // expansion.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    final boolean cancelledBeforeExpand = cancelled;
                    Playlist expandedPlaylist = null;

                    // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String location = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off. A null location still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(location) && intent.getBooleanExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // If the expansion was cancelled...
                    if (cancelledBeforeExpand) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }

                    // If the current playlist exists...
                    else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.title = originalPlaylist.title;
                                playlistExpander.artwork = originalPlaylist.artwork;
                                playlistExpander.subtitle = originalPlaylist.subtitle;
                                playlistExpander.category = originalPlaylist.category;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so it wins even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(preferencesDesignator + ".broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make the new playlist the current one...
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, location);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // If desired action is to save the current playlist
            else if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String location = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current when this intent is handled. If there is
                // none, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, location);
            }

            // Cancelling is handled in onStartCommand
            else if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel any expansion in progress
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any loader or expander
                // that is still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
