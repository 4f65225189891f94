/*
 * Runs playlist work on a single background worker: load, expand, save and cancel intents arrive
 * through onStartCommand and are handled one at a time in onHandleIntent. Loading reads a file
 * through a Playlist.PlaylistLoader and can reject the file as stale by its age, expanding builds
 * a new playlist from string-array resources, and saving writes a playlist back to a file. Each
 * outcome is reported as a local broadcast. Progress goes through setStatus into both the volatile
 * status field and private shared preferences, where the static isLoading, isSaving and
 * isExpanding helpers read it. The latest loaded or expanded playlist sits in a static field
 * shared by every instance.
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

public class Radio134908_PlaylistManager extends IntentService
{
    /**
     * Action names that onHandleIntent dispatches on; ACTION_CANCEL is also checked in
     * onStartCommand, which runs on the main thread, so a cancel reaches work already running
     * instead of waiting behind it in the queue.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
    /**
     * Maximum cache age for a load. createLoadIntent sends 0, which makes loadPlaylist skip the
     * age check, while an intent without this extra falls back to one day (86400000 ms) in
     * onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers learn why a request
     * failed.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of string arrays read during an expand; a missing extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a service instance for as long as the process lives; the load and
     * expand handlers set it, and the save and expand handlers read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Shared by the action and broadcast names but not by the extra names, which use a shorter
     * prefix.
     */
    private final static String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.";

    /**
     * Preferences file that holds the status under STATE_STATUS, letting the static helpers read
     * it with any ContextWrapper and no service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134908.PlaylistManager";

    private static final String STATE_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, so a cancel reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Created in onCreate; every result is sent through it, so broadcasts stay inside the app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Radio134908_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio134908_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a max age of 0, so the file contents are always accepted
     * whatever their timestamp.
     */
    static Intent createLoadIntent(final Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio134908_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
     * Load a playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
    {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
            return null;

        try
        {
            Playlist playlist;

            // record the start of the load process
            //
            long stopwatchStartMs = System.currentTimeMillis();

            // read the file
            //
            playlistFile.load(this, filename);
            // A cancelled or failed read returns null without changing status, which stays
            // LOADING; onHandleIntent then checks for cancellation itself.
            if (playlistFile.isCancelled() || playlistFile.hasFailed())
            {
                playlist = null;
            }
            // otherwise, expire cached playlists if necessary
            //
            else if (maxAgeInMilliSecs > 0)
            {
                // compute the age of the cached playlist
                //
                long ageInMilliSecs = stopwatchStartMs - playlistFile.timestamp;
                if (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)
                {
                    // the cached playlist has expired
                    //
                    playlist = null;
                    // STALE is the status the not-loaded broadcast then reports in EXTRA_STATUS.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // otherwise, use the cached playlist
                //
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before the loaded broadcast is sent and
                // before onHandleIntent stores it as the current playlist.
                AudioService.onPlaylistLoaded(playlist);
            }
            // otherwise, just get the playlist from the file
            //
            else
            {
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }

            return playlist;
        }
        // if the file can't be opened, assume that the playlist is missing
        //
        catch (FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        // if the playlist can't be read, bail
        //
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Lets callers match every action and broadcast of this service by one prefix.
     */
    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input ends in ERROR_SAVING plus an error broadcast carrying the filename; a
     * successful write ends in SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy leaves the loader running while the
        // file is written.
        setStatus(PlaylistStatus.SAVING);

        // Wraps the given playlist in a new loader that performs the write; storing it in
        // playlistFile lets a cancel intent reach this save too.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
        {
            return;
        }

        // try to save the new playlist file
        //
        try
        {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

            return;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory and persisted status in step: broadcasts read the field, other
     * components read the preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus(STATE_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum constant name so readStatus can turn it back with valueOf; commit writes
     * synchronously, so the value is saved before the method returns.
     */
    private void writeStatus(String name, PlaylistStatus status)
    {
        // write status to shared preferences so that other components can read it
        //
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // retrieve the preferences editor in order to make changes
            //
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // store the value under the specified name
                //
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must call setStatus first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading, so this stays true throughout an expand.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true while EXPANDING, even when the expand request asked for no save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read status from shared preferences
        //
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATE_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // initialize the local broadcast manager used to report results
        //
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only acts when a loader or expander is still pending or running; the loader is cancelled by
     * setting its state field directly, the expander through its cancel method.
     */
    @Override
    public void onDestroy()
    {
        // cancel anything still happening with the playlist loader unless we're
        // in the middle of saving
        //
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel anything still happening with the playlist expander
        //
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can pass a null intent, which is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // Set before the filename check, so an empty filename moves from LOADING straight to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing extra means one day; an explicit 0, as createLoadIntent sends, turns the
            // age check off.
            final long maxAgeInMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Null here covers a missing file, a read error, a stale file and a failed or
            // cancelled read; the status field tells them apart.
            final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

            // send a failure broadcast if loading was cancelled
            //
            if (cancelled
                    || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // send a broadcast indicating whether the playlist was loaded or not
            //
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Only a successful load replaces the current playlist; failures leave the
                    // previous one in place.
                    Radio134908_PlaylistManager.setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported
                // failure without throwing.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        // if called with an expand action, fetch the current playlist and a list
        // of file resource ids
        //
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // save the playlist id so that errors reported later still include it
            //
            String id = playlist.id;

            // fetch ids for the files, titles, descriptions, and track types,
            // and whether the expanded playlist should be saved afterwards
            //
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the flag is set and the filename is not empty; a null filename passes
            // this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

            // read the track arrays from the app resources
            //
            Resources res;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
            }
            else if (playlist != null)
            {
                res = getResources();
                if (res != null)
                {
                    // A new expander per request, held in the field so that onStartCommand and
                    // onDestroy can cancel it while expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null)
                    {
                        // read the file, title, description, and track type ids in from the resources
                        //
                        String[] fileIds = res.getStringArray(filesResId);
                        String[] titleResIds = res.getStringArray(titlesResId);
                        String[] descriptionResIds = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // pass the playlist properties along to the expander
                        //
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.author = playlist.author;
                        playlistExpander.link = playlist.link;

                        // call the synchronous expand function
                        //
                        playlist = playlistExpander.expand(fileIds, titleResIds,
                            descriptionResIds, trackTypes).build();
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;
            }
            else
                playlist = null;

            // A cancel that lands during expand is reported with the id captured before expansion.
            if (playlistExpander != null
                    && (playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            // send a broadcast indicating whether the playlist was expanded or not
            //
            if (playlist != null)
            {
                // EXPANDED is set before the broadcast and before any save, which then moves the
                // status through SAVING to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(currentPlaylist);

                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // cache the expanded playlist
                    //
                    Radio134908_PlaylistManager.setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                // save the expanded playlist if requested
                //
                if (saveAfterExpanding)
                {
                    // Saving sends its own saved or error broadcast after the expanded broadcast.
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        // if called with a save action, save the current playlist
        //
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again once its input passes; a null current playlist ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(getCurrentPlaylist(), filename);
        }
        // cancel requests are handled in onStartCommand
        //
        else if (ACTION_CANCEL.equals(action))
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start request before super queues the intent for the
        // worker, so the cancel flags are set even while another intent is being handled. The
        // cancel intent is still passed to super and later reaches the empty branch in
        // onHandleIntent.
        String action = intent == null ? null : intent.getAction();
        if (intent != null
                && ACTION_CANCEL.equals(action))
        {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Asks the service to stop; the onDestroy that follows checks the loader and expander
            // again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
