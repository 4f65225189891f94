/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus into a
 * private SharedPreferences file, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any context. A successful load or expand replaces the static currentPlaylist.
 * Expand and save work only on that field, so they need an earlier load or setCurrentPlaylist
 * call. Cancel requests are handled in onStartCommand on the main thread, which lets them flag the
 * loader or expander while onHandleIntent is still busy.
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

@SuppressWarnings("deprecation")
public class Radio134872_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134872.PlaylistManager.";
	/**
	 * The extra prefix lacks the "Radio134872." segment that the action prefix has, so receivers
	 * must use these constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 
	
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This flag is only ever set to true, in onStartCommand. Nothing in this class clears it for
	 * the life of the service instance.
	 */
	private volatile boolean cancelled;

	public Radio134872_PlaylistManager() {
		super("Radio134872_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so any
	 * saved timestamp is accepted. The one-day default in onHandleIntent applies only when this
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio134872_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long cacheTime = 0;
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", cacheTime);
		return intent;
	}
	
	/**
	 * Returns null unless the file loads and is fresh enough. For example, with maxAge 86400000
	 * and a file saved 172800000 ms before the request, age exceeds maxAge, the status becomes
	 * STALE and null is returned. A timestamp in the future gives a negative age and is also
	 * treated as stale. If the loader ends cancelled or failed without throwing, the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			PlaylistStatus status;
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long age = now - fileLoader.timestamp;
					if (maxAge > 0 &&  (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two catch blocks reach this line, because every path without an exception
			// returns inside the try.
			setStatus(status);
		}
		return playlist;
	}
	
	static final String STATUS_PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134872.PlaylistManager";
	static final String STATUS_PREF_KEY_STATUS = "STATUS";
	/**
	 * Mirrors the last value written by setStatus and supplies EXTRA_STATUS for the error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * commit blocks until the preference is written, so another component calling readStatus
	 * straight afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_KEY_STATUS, 
				   status);
	}

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Static, so it outlives a single service instance and is shared with package code through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand request may end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static private PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY_STATUS)) {
			String statusName = prefs.getString(STATUS_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}
		return currentStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast helpers can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not cut short.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isPending() || fileLoader.isRunning()) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander!= null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails at once. The error broadcast carries the filename
				// only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
		        	// Cancellation is checked after loadPlaylist returns. The expander test also
		        	// catches an expander left over from an earlier expand in this instance.
		        	if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent reply = new Intent();
								reply.setAction(ACTION_PLAYLIST_LOADED);
								reply.addCategory(Intent.CATEGORY_DEFAULT);
								// The field is set before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								reply.putExtra(EXTRA_FILENAME, filename);
								reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(reply);
							}
						} else {
							Intent reply = new Intent();
							reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a silent loader failure.
							reply.putExtra(EXTRA_STATUS, status.name());
							reply.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(reply);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// A missing id reads as 0, which is not a valid resource id, so getStringArray
					// below would throw Resources.NotFoundException. Callers must supply all four
					// ids.
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, but savePlaylist later rejects it
					// with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						if (currentPlaylist != null) {
							String[] files, titles, descriptions, trackTypes;
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the current playlist's id, title and
								// metadata, then builds a new Playlist from the four resource
								// arrays.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									files = resources.getStringArray(filesRes);
									titles = resources.getStringArray(titlesRes);
									descriptions = resources.getStringArray(descriptionsRes);
									trackTypes = resources.getStringArray(trackTypesRes);				
									expander.artist = currentPlaylist.artist;
									expander.album = currentPlaylist.album;
									expander.coverUrl = currentPlaylist.coverUrl;
									expander.genre = currentPlaylist.genre;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
		        	// Cancellation during the expand takes precedence over any result it produced.
		        	if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives currentPlaylist as it was before expansion. The
						// expanded playlist replaces it a few lines below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent reply = new Intent();
							reply.setAction(ACTION_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(reply);
						}
						// The save runs on the same worker thread, so the status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING before the next queued intent is
						// handled.
						if (save) {
							savePlaylist(playlist, filename);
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is processed, not when it
				// was sent.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Replaces fileLoader with one that wraps the playlist, so onDestroy and cancel requests act
	 * on the save in progress. Every failure, including an IOException, ends in ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			    	broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status before calling; each
	 * caller here does.
	 */
	private void broadcastError(final String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(ACTION_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent reply = new Intent();
		reply.setAction(ACTION_PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(reply);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Stores the enum's name so that readStatus can rebuild it with valueOf.
	 */
	private void saveStatus(String key, PlaylistStatus newValue) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newValue.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Runs on the main thread before super queues the intent, so a cancel takes effect while
	 * onHandleIntent is busy. The queued cancel intent is then ignored by onHandleIntent. stopSelf
	 * leads to onDestroy, which cancels any running expander.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
