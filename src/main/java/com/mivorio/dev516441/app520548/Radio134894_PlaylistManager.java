/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent's action string. Each step records a status both in a field and
 * in private shared preferences, so other components can poll it through the static isLoading,
 * isSaving and isExpanding methods. Results go out as local broadcasts. A loaded or expanded
 * playlist is also stored in a static field that later expand and save requests read as their
 * source. Cancel intents are handled in onStartCommand on the main thread, which flags the running
 * loader or expander while the worker is busy.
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

public class Radio134894_PlaylistManager extends IntentService {
	/**
	 * Public action namespace; the internal prefix below is used only for extra keys and has no
	 * class segment.
	 */
	private static final String ACTION_PREFIX_USER =
			"com.mivorio.dev516441.app520548.Radio134894.";
	private static final String ACTION_PREFIX =
			ACTION_PREFIX_USER + "PlaylistManager.";
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PREFIX_INTERNAL =
			"com.mivorio.dev516441.app520548.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Volatile because the worker thread replaces these in loadPlaylist, savePlaylist and the
	 * expand branch, while onStartCommand and onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs maxAge
	 * > 0; leaving the extra out would apply defaultAge instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio134894_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	/**
	 * Returns null whenever the loader is cancelled or failed, the data is stale, or reading
	 * throws, with the matching status already set. The time is captured before the load so
	 * reading time does not count toward age. For example, with maxAge 86,400,000 and a timestamp
	 * 25 hours old, age is 90,000,000, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the stored timestamp is later than now, which is also
					// treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent decides whether to broadcast,
						// so it is notified even if a cancel is then detected.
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
	
        private static final String SHARED_STATUS = "STATUS";
        
	static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_ERROR =
			ACTION_PREFIX_BROADCAST + "ERROR";
	static final String ERROR_EXTRA_STATUS =
			ACTION_PREFIX_INTERNAL + "extra.STATUS";
	static final String ERROR_EXTRA_FILENAME =
			ACTION_PREFIX_INTERNAL + "extra.FILENAME";
	
        public static String getActionPrefix() {
                return ACTION_PREFIX;
        }
        
        static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
        private static final String EXTRA_FILES_RES_ID =
                        ACTION_PREFIX_INTERNAL + "extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID =
                        ACTION_PREFIX_INTERNAL + "extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID =
                        ACTION_PREFIX_INTERNAL + "extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID =
                        ACTION_PREFIX_INTERNAL + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME =
			ACTION_PREFIX_INTERNAL + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			ACTION_PREFIX_INTERNAL + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_EXTRA_PLAYLIST_ID =
			ACTION_PREFIX_INTERNAL + "extra.PLAYLIST_ID";
	/**
	 * 86,400,000 ms, one day, used when a load intent carries no max-age extra.
	 */
	private static final long defaultAge = 24 * 60 * 60 * 1000;
	
	public Radio134894_PlaylistManager() {
		super("Radio134894_PlaylistManager");
	}
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			ACTION_PREFIX_INTERNAL + "extra.MAX_AGE_MILLISECS";

	/**
	 * Rejects a null playlist or an empty or null name with ERROR_SAVING. Wrapping the playlist in
	 * a new loader replaces the loader field, so a cancel arriving mid-save targets it. onDestroy
	 * skips that loader while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
		}
	}
	
	/**
	 * The field feeds the status extra of later broadcasts, and the preferences copy is what the
	 * static queries read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private static final String SHARED_PREFS =
			ACTION_PREFIX_USER + "PlaylistManager";
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the new status is visible
				// to readers as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN when the key is absent. valueOf round-trips because saveStatus stores only
	 * enum names.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_STATUS)) {
				result = PlaylistStatus.valueOf(
						prefs.getString(SHARED_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method needs this manager. They are all called from onHandleIntent,
		// which runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during a save so a write in progress is not interrupted. The
		// expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
					(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {		
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the intent lacks the extra; newLoadIntent always
				// sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultAge);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation outranks the result, so a playlist that did load is discarded
					// and reported as an error.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoadedPlaylist(filename, playlist);
					} else {
						// The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						broadcastNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String sourcePlaylistName = null;
				// The source is the static current playlist, so an expand needs a prior load or
				// expand in this process.
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					sourcePlaylistName = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String targetName = intent.getStringExtra(EXTRA_FILENAME);
					// A null target name passes the empty-string test; savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean save = !"".equals(targetName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistName);
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylistName,
									sourcePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions =
										res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								// Metadata is copied from the source so the expanded playlist
								// keeps the same artist, album, artwork and genre.
								expander.artist = sourcePlaylist.artist;
								expander.album = sourcePlaylist.album;
								expander.artwork = sourcePlaylist.artwork;
								expander.genre = sourcePlaylist.genre;
								playlist = expander.expand(
										files, titles, descriptions, types).build();
							}
						}
					}
					// Checked after expand returns, because onStartCommand may cancel the expander
					// from the main thread while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistName);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist. broadcastExpandedPlaylist
						// then makes the expanded one current.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastExpandedPlaylist(playlist);
						if (save) {
							// The save runs after the expanded broadcast, so the status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, targetName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistName);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; if nothing has been loaded yet, savePlaylist gets
				// null and reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		return;
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ERROR_EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(ERROR_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		return;
	}

	/**
	 * Load errors pass the filename and expand errors pass the source playlist id; null arguments
	 * leave those extras out.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ERROR_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(ERROR_EXTRA_FILENAME, filename);
		}
		if (playlistName != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistName);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, not in the worker queue, so it can flag a loader or expander
		// that onHandleIntent is currently running. The intent is still passed to super, which
		// queues it for onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
