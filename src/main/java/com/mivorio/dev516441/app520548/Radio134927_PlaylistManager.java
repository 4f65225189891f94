/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast. A PlaylistStatus name is also kept in private
 * SharedPreferences, so other components can poll it through isLoading, isSaving and isExpanding.
 * A successful load or expand puts its result in the static sharedPlaylist, which later EXPAND and
 * SAVE requests read; those two therefore need an earlier LOAD or a call to setSharedPlaylist.
 * Cancellation arrives through onStartCommand on the main thread and sets volatile state that the
 * worker checks after the loader or expander returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio134927_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Every intent extra key, both on requests and on broadcasts, carries this prefix, which
	 * differs from ACTION_PREFIX. Receivers must build keys with it to read the extras.
	 */
	private static final String BROADCAST_EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.extra.";	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134927.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	/**
	 * 24*60*60*1000 = 86,400,000 ms. It applies only when a LOAD intent has no max-age extra;
	 * createLoadIntent always passes 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000L; // one day
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set to true by a CANCEL intent on the main thread and read by the worker thread. Nothing in
	 * this class sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced on each load and on each save, so a cancel targets whichever loader was created
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is seen by every instance and by callers of
	 * getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Mirrors the value stored under KEY_STATUS; setStatus updates both.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an IntentService.
	 */
	public Radio134927_PlaylistManager() {
		super("Radio134927_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as saving because an expand request can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(BROADCAST_EXTRA_PREFIX + EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(BROADCAST_EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander is checked too; it may remain from an earlier EXPAND handled by
					// this instance.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// seems we've been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist covers stale, missing, failed and IO-error loads. The
						// NOT_LOADED broadcast carries whichever status loadPlaylist left.
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy keeps the same playlist for the whole expansion even if
				// sharedPlaylist is reassigned meanwhile.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								// All four array resource ids must be supplied. The default 0 is
								// not a valid resource id, so getStringArray would throw
								// Resources.NotFoundException.
								int filesResId = intent
										.getIntExtra(
												BROADCAST_EXTRA_PREFIX + EXTRA_FILES_RES_ID,
												0);
								int titlesResId = intent.getIntExtra(
										BROADCAST_EXTRA_PREFIX + EXTRA_TITLES_RES_ID,
										0);
								int descriptionsResId = intent.getIntExtra(
										BROADCAST_EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID,
										0);
								int trackTypesResId = intent.getIntExtra(
										BROADCAST_EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID,
										0);
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is built from id and title only, so the remaining
								// metadata is copied from the source playlist.
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.year = playlist.year;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// seems we've been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						final String filename = intent.getStringExtra(BROADCAST_EXTRA_PREFIX + EXTRA_FILENAME);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// For example, a null filename with the flag set gives true here, because
						// "" does not equal null. savePlaylist then rejects the null filename and
						// reports ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(BROADCAST_EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);
						if (saveAfterExpanding) {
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
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(BROADCAST_EXTRA_PREFIX + EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds. A null playlist or filename ends in an
				// ERROR_SAVING broadcast.
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is young
	 * enough. If the loader is cancelled or reports failure, status is left at LOADING. The time
	 * is taken before load runs, so the load's own duration is not counted as age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// With the default one-day limit, a timestamp 90,000,000 ms old gives
						// STALE and null. A timestamp in the future gives a negative age, which is
						// also STALE unless the limit is 0 or less.
						long ageMillis = now - loader.timestamp;
						// a non-positive max age means any age is accepted
						if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
				        	// no need to fetch
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
				        	AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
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
	
	/**
	 * The playlist is wrapped in a new loader that replaces the loader field. Only a successful
	 * save returns early; every other path falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable because this runs on the worker
				// thread.
				editor.commit();
			}
		}
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status the caller set just before, such as CANCELLED_LOADING or
		// ERROR_EXPANDING.
		intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A loaded playlist becomes the shared one only at the moment its broadcast is sent.
			sharedPlaylist = playlist;
			intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_FILENAME, filename);
			intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_STATUS, status.name());
		intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio134927_PlaylistManager.class);
		intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		intent.putExtra(BROADCAST_EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because a queued intent would wait behind
			// the running request. It is still passed to super and queued, where onHandleIntent
			// matches no action and ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// cancel any service thread and stop
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left running so the file write is not cut short;
		// expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}
