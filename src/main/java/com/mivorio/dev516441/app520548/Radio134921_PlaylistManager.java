/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers build intents (for example through
 * createLoadIntent) and start the service. onHandleIntent dispatches by action: loadPlaylist and
 * savePlaylist do the file work through Playlist.PlaylistLoader, and expansion feeds string-array
 * resources to Playlist.PlaylistExpander. The static currentPlaylist carries state between
 * requests: a successful load or expand replaces it, and expand and save read it. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * isLoading, isExpanding and isSaving checks work without a service instance.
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
 * An IntentService subclass for handling asynchronous playlist requests
 * (load, expand, save, cancel) on a separate handler thread.
 */
public class Radio134921_PlaylistManager extends IntentService {
    /**
     * Every action string starts with this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_BASE = "com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.";
	
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	/**
	 * Names of the results sent through the local broadcaster; each one carries CATEGORY_DEFAULT
	 * and some of the EXTRA_ values below.
	 */
	private static final String BROADCAST_ACTION_BASE = "com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    /**
     * Preferences file holding the last status under the key STATUS as the enum constant's name,
     * written by setStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev516441.app520548.Radio134921.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    // Extras used in Intents
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long; zero or negative turns off the age check, and a missing extra defaults to
	 * one day in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the name of the PlaylistStatus at the moment an error or not-loaded broadcast is
	 * sent.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of four string arrays passed to the expander; each is read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Playlist most recently loaded or expanded
    static private Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it to cancel; loads and saves both reuse this one field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * Last status set on this instance; broadcastError and the not-loaded broadcast report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Radio134921_PlaylistManager() {
		super("Radio134921_PlaylistManager");
	}

    /**
     * Create an intent to load playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the saved playlist however old it is, and the
        // explicit class routes the intent to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio134921_PlaylistManager.class);
        intent.putExtra(Radio134921_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio134921_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and the saved
     * timestamp is young enough, and null in every other case. A cancelled or failed load leaves
     * the status untouched, so it stays at LOADING as set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = time - playlistLoader.timestamp;
                    // Worked example: maxAge 86,400,000 and a timestamp 90,000,000 ms before time
                    // gives age 90,000,000, which exceeds the limit, so the status becomes STALE
                    // and null is returned. A timestamp after time gives a negative age, which is
                    // also STALE unless maxAge is zero or less.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other I/O errors because FileNotFoundException
                // is caught before its superclass IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Updates the field and the preferences together so the static checks and this instance agree;
     * callers set the status before broadcasting because broadcastError reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist without sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Broadcasts PLAYLIST_LOADED with the filename and playlist id only when both are non-null;
     * broadcaster is assigned in onCreate, so this must run after the service is created.
     */
    private void setCurrentPlaylist(Playlist p, String filename) {
        currentPlaylist = p;

        if ((p != null) && (filename != null)) {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to the error path below.
        if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so onDestroy sees this saver and, while the status is
            // SAVING, leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the ERROR_SAVING path, which is also reached when save
                    // throws IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Otherwise
        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null filename is simply left out of the error broadcast.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name plus whichever of filename and playlistId are non-null, so
     * receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than any instance field, so it works from any context;
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving here, as well as SAVING.
     */
    static boolean isSaving(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Persists a status value in the shared preferences.
     *
     * @param key preference key
     * @param value status to store
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // commit writes synchronously on the calling thread, which for every setStatus call here
        // is the worker thread running onHandleIntent.
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString(key, value.name());
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctxt.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if ((sp != null) && (sp.contains(PREFERENCE_STATUS))) {
            status = PlaylistStatus.valueOf(
                    sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any request is handled, since every result is sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone; otherwise a pending or running load is marked
        // cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An unfinished expansion is cancelled the same way onStartCommand does it.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Lets callers recognise this service's action strings by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD requires a non-empty filename; when the extra is absent, the max age defaults
            // to 24*60*60*1000 = 86,400,000 ms, one day.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && (!filename.equals(""))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three cancel signals (the service flag, the loader's own state, or a
                    // cancelled expander left from an earlier request) turns the result into
                    // CANCELLED_LOADING, even if a playlist was loaded.
                    if (!cancelled && (!((playlistLoader != null) && playlistLoader.isCancelled())) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            setCurrentPlaylist(playlist, filename);
                        } else {
                            // Playlist not loaded for some reason, broadcast status and carry on
                            Intent broadcast = new Intent();

                            // The reported status may be STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the loader reported failure.
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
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
                // EXPAND works on the shared current playlist and copies its index, position and
                // modes into the expander, so playback state carries over to the expanded
                // playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistIn = Radio134921_PlaylistManager.getCurrentPlaylist();
                if (playlistIn == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlistOut = null;
                String playlistId = playlistIn.id;

                // Each id must name a string-array resource; a missing extra gives 0, and
                // getStringArray raises Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a save can still be requested;
                // it then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel seen before expansion starts stops here, and playlistOut stays null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIn.id);
                } else if (playlistIn != null) {
                    Resources r = getResources();
                    if (r != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
                        if (playlistExpander != null) {
                            String[] filenames = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypeNames = r.getStringArray(trackTypesResId);

                            playlistExpander.currentIndex = playlistIn.currentIndex;
                            playlistExpander.repeatMode = playlistIn.repeatMode;
                            playlistExpander.shuffleMode = playlistIn.shuffleMode;
                            playlistExpander.position = playlistIn.position;

                            playlistOut = playlistExpander.expand(filenames, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }

                // Checked after expand returns, so a cancel that arrived during expansion discards
                // the result.
                if (!((playlistExpander != null) && playlistExpander.isCancelled())) {
                    if (playlistOut != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlistIn);

                        Intent expanded = new Intent();

                        expanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one before the broadcast is
                        // sent, so receivers calling getCurrentPlaylist see it.
                        currentPlaylist = playlistOut;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
                        broadcaster.sendBroadcast(expanded);

                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the EXPANDED
                        // status is overwritten.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistOut, filename);
                            // And exit - savePlaylist broadcasts the result
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the shared current playlist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(Radio134921_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it reaches the worker queue, so a
     * cancel can reach a request that is still running. The flags are set first and then stopSelf
     * is called; the CANCEL intent is still passed to super and reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
