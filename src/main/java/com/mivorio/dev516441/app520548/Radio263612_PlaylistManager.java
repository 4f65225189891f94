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
 * Handles off-thread work for loading, expanding and saving playlists.
 * This is done in an IntentService so that it doesn't interfere with user
 * interaction on the UI thread. The action of the starting intent decides
 * what work is done.
 *
 * @see com.mivorio.dev516441.app520548.Playlist for the data structures used for the data
 */
public class Radio263612_PlaylistManager extends IntentService {
	/**
	 * The status of any ongoing loading, saving or expanding
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The one currently loaded by the service */
	private static Playlist currentPlaylist = null;
	/** Used to support cancelling the background loader task */
	private volatile Playlist.PlaylistLoader loader;
	/** Used to support cancelling the background expander task */
	private volatile Playlist.PlaylistExpander expander;
	/** Used to indicate we want to cancel any ongoing load */
	private volatile boolean cancelled = false;
	/** For communicating back with other parts of the app */
	private LocalBroadcastManager broadcastManager;

    /**
	 * Intent action for expanding the current playlist with the string array
	 * resources named in the extras.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Intent action for loading a playlist from the file named in
	 * {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Intent action for saving the current playlist to the file named in {@link #EXTRA_FILENAME} */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Intent action for cancelling any loading activity */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast action to indicate that a playlist has been loaded. It carries
	 * the name of the file that was loaded and the ID of the loaded playlist.
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action to indicate that no playlist was loaded from the file,
	 * for example because it was not found or is stale. It carries the status
	 * of the playlist manager service and the file name.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	 /**
	 * Broadcast action to indicate that saving of the playlist
     * to the supplied filename has completed.
     * @see #EXTRA_FILENAME
     */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action for a playlist expanded in the background. It carries the ID of
	 * the expanded playlist in {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action for a playlist error. This is so that sections of the app that pass
	 * files to be loaded/expanded/saved can update their status if the work failed or
	 * was cancelled.<br><br>
	 * The playlist file or playlist ID can be returned in the broadcast as appropriate
	 * so that the appropriate section of the app can tell what it might have been waiting for
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** Intent extra value for specifying a file name of the source json that is to be loaded */
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
	/**
	 * Intent extra value for specifying the maximum age of an existing playlist file
	 * (in milliseconds). If a playlist file is older than this, don't bother loading it.
	 * Defaults to one day; 0 means 'don't check age'
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent extra value carrying the ID of the playlist a broadcast refers to */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent extra value for specifying resource ID of the string array of file names */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra value for specifying resource ID of the string array of titles */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra value for specifying resource ID of the string array of descriptions */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra value for specifying resource ID of the string array of track types */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent extra value to indicate whether the playlist file should be written after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent extra value carrying the current status of the playlist manager, when
	 * {@link #BROADCAST_ERROR} or {@link #BROADCAST_PLAYLIST_NOT_LOADED} is received.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";
	/** Name of the shared preferences file holding the status of this service */
	protected static final String PREFS_KEY = "com.mivorio.dev516441.app520548.Radio263612.PlaylistManager";
	/** Shared preference key for the status of this service */
	protected static final String PREF_STATUS = "STATUS";

	/**
	 * Gets the string used to prefix the intent actions and broadcasts of this service.
	 * @return the prefix, ending with a dot
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so changing it changes the
		// strings that senders and receivers must match.
		return "com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.";
	}

    /**
     * Constructs the playlist manager service, and gives it a name for debugging purposes.
     */
	public Radio263612_PlaylistManager() {
		super("Radio263612_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist file, which includes extras suitable for the
	 * supplied playlist file.
     * @param context Context to set as the context for the intent's class name
     * @param playlistFilename Playlist filename to set in the intent
     * @return a new intent able to be passed to the playlist manager
     */
	/*package*/ static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio263612_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 turns off the age check, so files loaded through this intent are never treated as
		// stale.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads a JSON playlist file into memory. Since it involves file-related
	 * operations, it should always be done off of the UI thread. The status
	 * of the service is set according to the outcome.
	 * @param playlistFilename The name of the JSON file to load into the app
     * @param maxAgeInMilliSecs if the existing file is older than this, don't bother loading it
     * @return the loaded playlist, or null if it is stale or could not be loaded
     */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// towards its age.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled or failed load sets no status here. The status stays LOADING, null
				// is returned, and onHandleIntent decides what to broadcast.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long elapsedMillisecs = nowMillisecs - loader.timestamp;
					// A max age of 0 or less turns the check off. A timestamp in the future,
					// giving a negative elapsed time, also counts as stale. For example, with the
					// one-day default of 86,400,000 ms, a file written 25 hours ago has an elapsed
					// time of 90,000,000 ms and is STALE.
					if ((maxAgeInMilliSecs > 0) && ((elapsedMillisecs < 0) || (elapsedMillisecs > maxAgeInMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist.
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

    /** Sets the current playlist of the service.
     * @param playlist Playlist to set as the current one
     */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it outlives each service instance that stopSelf destroys, for as
		// long as the process lives.
		currentPlaylist = playlist;
	}

	/**
	 * Gets the playlist currently held by the service.
	 * @return the current playlist, or null if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Saves the specified playlist to a particular file on internal storage,
	 * and sends out a broadcast stating that this has happened. This will use
	 * {@link com.mivorio.dev516441.app520548.Playlist.PlaylistLoader#writeFile(android.content.Context, String)} to
	 * do the actual saving of the playlist.
	 * @param playlist Playlist object to save
	 * @param playlistFilename Filename to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
        // do/while(false) lets every path that does not return, including invalid arguments and an
        // IOException, fall through to the single error status and broadcast below.
        do {
        	try {
        		// A null playlist or a null or empty filename is not an exception. It ends as
        		// ERROR_SAVING, and the error broadcast carries the filename, which may be null.
        		if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename))) {
        			setStatus(PlaylistStatus.SAVING);
        			loader = new Playlist.PlaylistLoader(playlist);
                    if (loader == null) {
                        return;
                    }
        			loader.save(this, playlistFilename);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(playlistFilename);
        			return;
        		}
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        } while (false);
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Sets status to one of the constants of PlaylistStatus. This also sets a
	 * shared preference for this status so that if certain parts of the app are
	 * recreated (eg. after rotation), it can get that status back later on.
     * @param newStatus New status to set for playlist manager.
     */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is persisted on every change so other components can read it with readStatus.
		// commit() writes synchronously, so the value is stored before any broadcast that follows.
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts that a playlist has just been successfully saved to the
	 * supplied filename.
     * @param playlistFilename Name of file that was saved to with the content.
     */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a status name to the shared preferences. This is the main way
	 * for the service to communicate with user interface parts of the app
	 * that are willing to retrieve the status of the service.
     * @param statusKey Name of the key to set this status value at.
     * @param status Value to set that key to.
     */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Broadcasts an error that occurred during processing of the supplied
     * playlist ID and/or playlist filename. The current status will also be
     * broadcast along with the error.
     * @param playlistFilename The filename that was processed that generated the error.
     * @param playlistId The playlist ID of the playlist that was processed that generated the error.
     */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is now, so callers set the failure status before
		// calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status rather than the service instance. Nothing resets the
	 * stored value, so it keeps the last status written even after the service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus mgrStatus = readStatus(contextWrapper);
		return (mgrStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus mgrStatus = readStatus(contextWrapper);
		return (mgrStatus == PlaylistStatus.LOADING) || (mgrStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus mgrStatus = readStatus(contextWrapper);
		return (mgrStatus == PlaylistStatus.SAVING) || (mgrStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status saved by the service from the shared preferences.
	 * @param contextWrapper Context to get the shared preferences from
	 * @return the saved status, or UNKNOWN if none was saved
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus mgrStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
		// constant, so renaming a constant breaks values already saved.
		return ((prefs != null) && prefs.contains(PREF_STATUS))
				? PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : mgrStatus;
	}

	// =============================================================================================
	// =============================================================================================
	// region Override methods

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay within this app's process. Receivers must register with
        // LocalBroadcastManager, not the Context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
		// The same loader field holds the saving loader as well (see savePlaylist), so a save in
		// progress is not marked cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the max age defaults to one day: 1000 * 60 * 60 * 24 = 86,400,000
			// ms.
			final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
				// Cancellation wins over any result. A playlist loaded just before cancel is
				// dropped, and currentPlaylist is not changed.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status sent here tells receivers why nothing was loaded: STALE,
					// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed without an
					// exception.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The expansion works on the playlist that is current when the intent is handled. If
			// there is none, the error broadcast carries neither filename nor ID.
			Playlist playlistToExpand = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlistToExpand != null) {
				final String playlistId = playlistToExpand.id;
				// A missing extra gives 0, which is never a valid resource ID, so getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename leaves the choice to the
				// extra, and savePlaylist then rejects it with ERROR_SAVING.
				boolean shouldWriteFile = ("".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Only a cancel that arrived before this point skips the work. A cancel during
				// expand is caught through expander.isCancelled() below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.artist = playlistToExpand.artist;
							expander.album = playlistToExpand.album;
							expander.genre = playlistToExpand.genre;
							expander.imageUrl = playlistToExpand.imageUrl;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
                }
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, and is told
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving comes after the expanded broadcast, so the status goes from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (shouldWriteFile) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// If currentPlaylist is null, savePlaylist turns this into ERROR_SAVING with an error
			// broadcast.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	// endregion
	// =============================================================================================
	// =============================================================================================
	// region Override methods

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, while onHandleIntent works through
		// its queue one intent at a time on a worker thread. Handling cancel here lets it reach a
		// load or expand that is already running; waiting for its turn in the queue would be too
		// late.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// These flags are only read by the worker thread. The volatile fields make the write
			// visible there without locking.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy. IntentService then quits its worker looper,
			// so queued intents that have not started are not handled.
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	// endregion
}
