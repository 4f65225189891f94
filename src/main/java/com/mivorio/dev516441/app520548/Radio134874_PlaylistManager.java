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
 * This IntentService handles one intent at a time on a worker thread. Results go out as local
 * broadcasts, and the status is mirrored to shared preferences.
 */
public class Radio134874_PlaylistManager extends IntentService {
	/** action string to load a playlist */
	private static final String ACTION_LOAD = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.action.LOAD";
	/** action string to expand a playlist */
	private static final String ACTION_EXPAND = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.action.EXPAND";
	/** action string to cancel loading or expanding a playlist */
	private static final String ACTION_CANCEL = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.action.CANCEL";
	/** action string to save a playlist */
	private static final String ACTION_SAVE = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.action.SAVE";

	/** extra constant for storing the file name of a playlist */
	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
	/** extra constant for saving the status of playlist loading */
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";
	/** extra constant for storing the maximum age of a saved playlist in milliseconds */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** extra constant for saving the id of a playlist */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
	/** extra constant for saving the res id of the files list to expand */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
	/** extra constant for saving the res id of the titles list to expand */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
	/** extra constant for saving the res id of the descriptions list to expand */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** extra constant for saving the res id of the track types list to expand */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** extra constant for saving config value to save playlist when expansion is complete */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** broadcast string signallizing that a playlist has been loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** broadcast string signallizing that an error occurred loading a playlist */
	public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.broadcast.ERROR";
	/** broadcast string signallizing that a playlist has been saved */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** broadcast string signallizing that a playlist has been expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** broadcast string signallizing that loading a playlist has failed */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** actions prefix */
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134874.PlaylistManager.";

	/** status of internal playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** flag showing if current task has been cancelled */
	private volatile boolean cancelled;
	/** interface to expand current playlist */
	private volatile Playlist.PlaylistExpander expander;
	/** interface to load/save a playlist */
	private volatile Playlist.PlaylistLoader loader;
	/** current playlist */
	private static Playlist currentPlaylist;
	/** local broadcast manager for signalling playlist loaded and error messages */
	private LocalBroadcastManager broadcastManager;

	
	/** Constructor */
	public Radio134874_PlaylistManager() {
		super("Radio134874_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts are local and reach receivers only in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// clean up
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context the hosting context
	 * @param filename the playlist file name
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio134874_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// the limit is above 0, so a playlist loaded this way never becomes STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}
		
		final String action = workIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent;
			// createLoadIntent always sets it to 0.
			final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of the three cancellation sources turns the result into CANCELLED_LOADING with
			// an error broadcast, even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured before expanding so that the cancel and error broadcasts below
			// can name the playlist.
			final String playlistId = playlist.id;
			// All four extras must name real array resources. A missing extra gives 0, and
			// getStringArray throws Resources.NotFoundException for an unknown id.
			final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this check, but
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				// it has been cancelled, the checks below still run
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// create the expander
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Work on a local copy so the volatile field is read only once.
						final Playlist.PlaylistExpander playlistExpander = expander;
						playlistExpander.description = playlist.description;
						playlistExpander.creator = playlist.creator;
						playlistExpander.url = playlist.url;
						playlistExpander.version = playlist.version;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				// expansion has been cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				// successfully expanded playlist
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// tell the outside world
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			// This saves whatever the last load, expansion or setCurrentPlaylist left as current;
			// if that is null, the save ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent is delivered, not in the
				// worker queue, so it can flag a load or expansion that is already running. The
				// CANCEL intent is still queued by super, and onHandleIntent ignores it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service ends IntentService's worker looper, so intents still
				// waiting behind the running one are not handled.
				stopSelf();
			}
		}
		// The intent must go to super so IntentService queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the specified playlist file.
	 *
	 * @param filename name of the playlist file
	 * @param maxAgeMillisecs maximum age in milliseconds for reading the file
	 * 
	 * @return the playlist object or null if it could not be loaded
	 * 
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before loading, so time spent reading the file does not add to the
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.hasFailed() && !loader.isCancelled()) {
				final long age = now - loader.timestamp;
				// A stored timestamp later than now gives a negative age and counts as stale too.
				// With a limit of 86,400,000 ms, a file written 90,000,000 ms ago is stale, so
				// this returns null and the caller broadcasts NOT_LOADED with status STALE.
				if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Persists a playlist object to disk.
	 *
	 * @param playlist a playlist object
	 * @param filename name of the playlist file
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// This starts as true, so a null playlist or a null or empty filename ends in ERROR_SAVING
		// and an error broadcast.
		boolean saveError = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load loader, so from here on cancel and onDestroy see the saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saveError = false;
				setStatus(PlaylistStatus.SAVED);
				// tell the outside world
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the new status and persists it.
	 * 
	 * @param newStatus the new status of playlist
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// The status is persisted so the static readers (isLoading, isSaving, isExpanding) can see
		// it from other components. The stored value outlives the service.
		persistStatus("STATUS", newStatus);
	}

	
	/**
	 * 
	 * Persists status to preferences store.
	 *
	 * @param key the key to store the status to
	 * @param status the playlist status to persist
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {
		// The preferences name is ACTION_PREFIX without its trailing dot, and it must match the
		// name used in readStatus.
		final SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/** Broadcasts a message saying that a playlist has been loaded */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers that call getCurrentPlaylist
		// get the new one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcasts a message saying that loading a playlist has failed */
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carries the reason for the failure, such as NOT_FOUND, STALE or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcasts a local intent containing error information */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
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

	/** Broadcasts a message saying that a playlist has been saved */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcasts a message saying that a playlist has been expanded */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As in broadcastPlaylistLoaded, the current playlist is replaced before receivers are
		// notified.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves actions prefix String from the playlist manager. 
	 * @return actions prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Checks if the stored status says that the playlist is being expanded.
	 *
	 * @return true if it is being expanded still
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the currently loaded playlist.
	 * 
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if current playlist is loading or expanding.
	 * 
	 * @return true if current playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if current playlist is saving or expanding.
	 * 
	 * @return true if current playlist is saving or expanding
	 */
	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as both loading and saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets the stored status of current playlist.
	 * 
	 * @return the stored status of current playlist
	 */
	private static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Sets the currently loaded playlist.
	 * 
	 * @param playlist the new currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
