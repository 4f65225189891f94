/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions begin with the shared prefix.
 * onHandleIntent dispatches on the Intent action. Loading goes through loadPlaylist, expanding
 * builds a new playlist from four string-array resources, and saving goes through savePlaylist.
 * Each task records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks can read progress from any Context. The
 * loaded or expanded playlist is kept in a static field, and an expand request relies on it having
 * been set first.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
 public class Radio134930_PlaylistManager extends IntentService {

    /**
     * Intent actions that may be sent to this Service to start tasks, and the
     * actions of the Intents it broadcasts. Used after the action prefix.
     */
    private static final String ACTION_LOAD_PLAYLIST = "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "action.SAVE";
    private static final String ACTION_CANCEL_TASK = "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Additional extras that may be included with the Intent actions sent to
     * this Service.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the name of the current PlaylistStatus, as produced by name(), in the not-loaded and
     * error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";

    /**
     * The names of persistent storage keys.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * The packaged broadcast Intent actions.
     */
    private static final String ACTION_ERROR = "broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the last status under KEY_STATUS. readStatus
     * and saveStatus must use the same name so the static queries see what the running service
     * wrote.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134930.PlaylistManager";

    /**
     * Set in onCreate; every broadcast helper relies on it, so none may run before onCreate. Local
     * broadcasts reach only receivers registered in this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * load, expand and save run on the worker thread. playlistLoader is replaced by every load and
     * every save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request; the load path checks it after loading and the expand path
     * checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; the broadcasts read this field rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty. An expand request reads it, so a load or setCurrentPlaylist must happen first.
     */
    private static Playlist currentPlaylist;

    public Radio134930_PlaylistManager()
    {
        // The string names the worker thread that IntentService creates for onHandleIntent.
        super("Radio134930_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so any Context can ask without binding to
     * the service; EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand request can end with a call to savePlaylist.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. Otherwise valueOf turns the
     * stored string back into the enum, so the string must be a name written by saveStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final String key = KEY_STATUS;
            if (prefs.contains(key))
                status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, playlistLoader holds the loader that savePlaylist created for writing, so
        // its state is not touched. Otherwise a pending or running load is marked CANCELLED by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Return a String representing the IntentFilters actions that can be used
     * to communicate with this service.
     *
     * @return
     *            The String that all managed actions must start with.
     */
    public static String getActionPrefix()
    {
        // Every action this service accepts or broadcasts is this prefix plus one ACTION_ suffix;
        // for example, a load request uses the prefix followed by action.LOAD.
        return "com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.";
    }

    /**
     * Creates an Intent exclusively for this Service that can be used to start
     * playlist loading.
     *
     * @param context
     *            Reference to the Context that will be starting this Service.
     *            This value cannot be null.
     * @param filename
     *            Full path filename of file that contains playlist to load.
     * @return An Intent that will trigger the loading of a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Explicit Intent with a null data Uri that names this class, so only this service
        // receives it.
        final Intent loader = new Intent(getActionPrefix()
                + ACTION_LOAD_PLAYLIST, null, context,
                Radio134930_PlaylistManager.class);
        loader.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which requires maxAge > 0,
        // so the file is used however old it is. Without this extra, onHandleIntent would fall
        // back to one day.
        loader.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loader;
    }

    /**
     * Updates the field and persists the value with commit, which writes synchronously, so a
     * static isLoading call sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD_PLAYLIST).equals(action))
            {
                // LOADING is persisted before the extras are read, so isLoading stays true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename skips loading entirely and ends with ERROR_LOADING and
                // an error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // A cancel can arrive while the load runs, either through the flag or through
                    // the loader state set in onStartCommand or onDestroy. CANCELLED_LOADING then
                    // replaces whatever status loadPlaylist set, and any result is dropped.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander
                            .isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Here status holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                // or still LOADING when the loader reported failure without throwing. That name
                // goes out with the not-loaded broadcast.
                if (playlist == null)
                {
                    // Report we failed to load the playlist
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    /* Broadcast the successful result */
                    if (playlist != null)
                    {
                        // Report we successfully loaded the playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so a receiver
                        // calling getCurrentPlaylist sees the one whose id it was sent.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            }

            else if ((getActionPrefix() + ACTION_EXPAND_PLAYLIST).equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so the rest of the expansion works on this
                // reference even if setCurrentPlaylist is called meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                if (originalPlaylist != null)
                {
                    originalPlaylistId = originalPlaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Retrieve the string array resource identifiers
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);

                // Get the filename to save the playlist to after expanding if any
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Find out if we should save the playlist after expanding
                boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newDevicePlaylist = null;

                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled == true)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                }
                else if (originalPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from the original id and title and then receives its
                        // position, repeat and shuffle settings, so the playback state carries
                        // over to the expanded playlist.
                        this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.title);
                        if (this.playlistExpander != null)
                        {
                            // Load the arrays from the resources
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the settings of the original playlist to
                            // the expansion
                            playlistExpander.position = originalPlaylist.position;
                            playlistExpander.repeatMode = originalPlaylist.repeatMode;
                            playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                            playlistExpander.shuffleOrder = originalPlaylist.shuffleOrder;

                            // expand receives the four arrays in this order, and build produces
                            // the new playlist that is broadcast below.
                            newDevicePlaylist = playlistExpander.expand(filenames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // onStartCommand or onDestroy can cancel the expander during expand; the result is
                // then dropped even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                /* Broadcast the successful result */
                if (newDevicePlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the original playlist, not the new one, and is told
                    // before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    // Report we successfully expanded the playlist
                    if (newDevicePlaylist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newDevicePlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newDevicePlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread after the expanded broadcast, moving
                    // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylistAfterExpanding)
                        savePlaylist(newDevicePlaylist, savePlaylistFilename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }

            else if ((getActionPrefix() + ACTION_SAVE_PLAYLIST).equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Save the playlist to the user-specified filename if given
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when
                // nothing is loaded or the filename is missing or empty.
                savePlaylist(currentPlaylist, filename);
            }

            else if ((getActionPrefix() + ACTION_CANCEL_TASK).equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs tasks one at
            // a time and would see this Intent only after the current task ended. The queued copy
            // that super still enqueues is ignored in onHandleIntent.
            if ((getActionPrefix() + ACTION_CANCEL_TASK).equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf with no start id stops the service even with requests still queued, and
                // onDestroy then repeats the cancellation of the loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;

        // Each load creates a new loader and stores it in the field, so a cancel from
        // onStartCommand or onDestroy reaches this one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The current time is taken before load, so the time spent loading does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long age = now - playlistLoader.timestamp;
                    // With maxAge of one day (86400000 ms), a playlist stamped 90000000 ms before
                    // now is STALE, and so is one stamped in the future, which gives a negative
                    // age. A maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // Create the device playlist
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (final FileNotFoundException ex)
            {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it, so a missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static accessors for the shared playlist; setCurrentPlaylist lets other code supply the
     * playlist that an expand or save request will use.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list)
    {
        currentPlaylist = list;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast carrying the filename, if there is one.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing. It is stored in playlistLoader, which
        // is why onDestroy leaves that field alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try
        {
            // On success the method reports SAVED and returns, skipping the error reporting that
            // follows the catch block.
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (final IOException ex)
        {
            ex.printStackTrace();
        }

        // If we get here, something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name is always included; the filename and playlist id are added only when they
     * are not null, so a receiver can tell which ones apply.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the filename; the saved playlist itself stays in currentPlaylist or with the
     * expand request that produced it.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);

    }
}
