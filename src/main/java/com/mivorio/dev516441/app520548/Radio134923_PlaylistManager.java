/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Loading reads a saved file and rejects it if it is older than a maximum
 * age. Expanding adds tracks from four string-array resources to the current playlist, and can
 * then save the result. The current playlist lives in a static field: a load sets it, an expand
 * reads and replaces it, and a save reads it. Each status change is kept in a volatile field and
 * also written to SharedPreferences, so the static isLoading, isExpanding and isSaving can read it
 * from any context. A cancel request arrives in onStartCommand on the main thread and flags or
 * cancels the active loader or expander, which onHandleIntent checks once its work returns.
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
 * IntentService queues requests and handles them one at a time on one worker thread, but
 * onStartCommand and onDestroy run on the main thread at the same time as that work.
 */
public class Radio134923_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev516441.app520548";
	/**
	 * The only key written to this preferences file is STATUS, which holds the name of a
	 * PlaylistStatus constant.
	 */
	private static final String SHARED_PREFERENCES_FILE = PACKAGE_PREFIX + ".Radio134923.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".Radio134923.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PARAM_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.";
	private static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
	private static final String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";
	private static final String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "STATUS";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set on the main thread and read on the worker thread, so volatile makes the write visible to
	 * the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError sends this field's value, so setStatus must be called before broadcastError
	 * to report the right status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so that cancel and onDestroy can reach it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives any one service instance and other classes can read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio134923_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// A max age of 0 accepts an already saved file of any age.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every action and broadcast name above starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio134923_PlaylistManager() {
		super("Radio134923_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Service is being destroyed, so cancel any playlist load
		// that is in-progress
		if ((playlistLoader != null) && (status != PlaylistStatus.SAVING)) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Cancel any playlist expand in-progress
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel command
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			// Cancel any playlist load that is in-progress
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel any playlist expand in-progress
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Load playlist from device's local
			// storage
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			// With no extra, the maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			// A missing or empty filename fails before any file access, and ERROR_LOADING is
			// broadcast.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Handle cancelation - we do this now
			// that we know the
			// playlist has finished loading
			if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()))
					|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// null means not found, stale, failed or cancelled inside the loader; the status set
			// by loadPlaylist tells receivers which one.
			if (playlist == null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PARAM_STATUS, status.name());
				broadcast.putExtra(PARAM_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			} else {
				// Store reference to playlist for easy recall later
				setCurrentPlaylist(playlist);

				// Broadcast that the playlist was loaded
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PARAM_FILENAME, filename);
				broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the current playlist with the tracks from the given
			// resource arrays
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = playlist;
			final String playlistId = expandedPlaylist.id;
			// All four array ids must be supplied: a missing extra gives 0, which is not a valid
			// resource id.
			final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			// Saving requires both the flag and a filename that is not empty. A null filename
			// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
			} else {
				if (expandedPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander starts with the current id and title and gets the other
						// metadata copied below, so the expanded playlist keeps the original's
						// identity.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.image = playlist.image;
							playlistExpander.creator = playlist.creator;
							playlistExpander.info = playlist.info;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}
			}

			// If the playlist expansion was cancelled, broadcast notification
			// and exit
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				// Broadcast that the playlist was expanded
				if (expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success; a failed or cancelled expand
					// leaves the original in place.
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}

				// Save the expanded playlist if requested
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current when this intent is handled, not when it was
			// sent.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PARAM_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Storing the new loader in the field lets a cancel or onDestroy reach this load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			Playlist playlist;
			// now is taken before the load, so time spent loading does not count toward the file's
			// age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(Radio134923_PlaylistManager.this, filename);
			if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
				playlist = null;
			} else {
				final long age = now - playlistLoader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds maxAge, so the result is STALE and null. A timestamp in the future gives
				// a negative age and is also STALE. A maxAge of 0 skips the check.
				if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.createPlaylist(Radio134923_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns. It is called from the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(STATUS))) {
			// Gives UNKNOWN when no status has been stored yet. valueOf throws
			// IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename reaches broadcastError as null, so the error broadcast carries no
		// filename extra.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This loader wraps the playlist for writing and replaces the field, so the SAVING check
		// in onDestroy keeps it from being cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(Radio134923_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PARAM_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A null filename or id is left out of the extras, so receivers must allow for either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
