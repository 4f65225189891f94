/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * and reports each outcome as a local broadcast. Each step records a status both in a volatile
 * field and in private shared preferences, so the static queries can read progress from other
 * components without a service instance. The static current playlist links the actions: a
 * successful load or expand sets it, and expand and save read it, so both need an earlier load or
 * a call to setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread,
 * which sets flags that the worker checks after loading or expanding.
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

public class Radio134918_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134918.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in this class, so once a cancel arrives, every later load or expand
	 * handled by this instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the preference value; broadcastError and the not-loaded broadcast send its name, so
	 * a caller must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance and is shared by every instance in the process.
	 */
	private static Playlist currentPlaylist;
	
	public Radio134918_PlaylistManager() {
		super("Radio134918_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 turns the staleness check off, unlike the one-day default used when the
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio134918_PlaylistManager.ACTION_LOAD, null, context, Radio134918_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load was stale, cancelled, failed, not found or hit an IO error. Only
	 * stale, not found and IO errors set their own status; a cancelled or failed loader leaves the
	 * caller's LOADING status. Example: with maxAge 86400000 and a timestamp 90000000 ms before
	 * now, age exceeds maxAge, so the status becomes STALE. A timestamp in the future gives a
	 * negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// Taken before the load, so the age is measured from when the load started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && (!loader.hasFailed())) {		
					final long age = now - loader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}

		} catch (FileNotFoundException e) {
			// Must be caught before IOException, which it extends, so a missing file reports
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees the saving loader and, because the status
		// is SAVING, leaves it alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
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

	/**
	 * Keeps the field and the preference in step, because in-process readers use the field while
	 * the static queries use the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio134918_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Uses commit rather than apply, so the write finishes before the next step runs
				// and later calls to readStatus see it.
				editor.putString(key, status.name());
				editor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, which tells receivers which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet. If the stored name matches no
	 * PlaylistStatus constant, valueOf throws IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				final String name = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}			
		}
		
		return status;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Loads are marked cancelled when the service goes away, but a save in progress is allowed
    	// to finish.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
    	
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// one day by default
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A null or empty filename is rejected before any loading; a null name is simply left
			// out of the error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
    			return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked whatever the load returned. The expander field can remain from an earlier
			// expand in this instance, so a cancelled earlier expansion also makes this load
			// report cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
    			return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio134918_PlaylistManager.ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so that receivers calling getCurrentPlaylist see the new
					// playlist.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status can be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
				// loader failed or was cancelled without an exception.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
    	} else if (ACTION_EXPAND.equals(action)) {
    		// Expansion builds on the current playlist, so with none loaded it fails at once with
    		// ERROR_EXPANDING.
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist = null;
    		final Playlist response = getCurrentPlaylist();
    		if (response == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		String playlistId = response.id; 
    		// Each missing id defaults to 0, which is not a valid resource, so getStringArray
    		// would throw; callers must supply all four.
    		final int filesResId = intent.getIntExtra(Radio134918_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    		final int titlesResId = intent.getIntExtra(Radio134918_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    		final int descriptionsResId = intent.getIntExtra(Radio134918_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int trackTypesResId = intent.getIntExtra(Radio134918_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
    		final String filename = intent.getStringExtra(Radio134918_PlaylistManager.EXTRA_FILENAME);
    		// A null filename passes this check; savePlaylist then rejects it and reports
    		// ERROR_SAVING.
    		final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(Radio134918_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);			
    		
    		if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, response.id);
    		} else if (response != null) {
    			final Resources resources = getResources();
    			if (resources != null) {
        			// Copies the id, title and metadata of the current playlist, so the expanded
        			// playlist keeps them.
        			expander = new Playlist.PlaylistExpander(response.id, response.title);
        				if (expander != null) {
        				final String[] files = resources.getStringArray(filesResId);
        				final String[] titles = resources.getStringArray(titlesResId);
        				final String[] descriptions = resources.getStringArray(descriptionsResId);
        				final String[] trackTypes = resources.getStringArray(trackTypesResId);
        				
        				expander.description = response.description;
        				expander.author  = response.author;
        				expander.artwork = response.artwork;
        				expander.category = response.category;
        				
        				// The four arrays are passed in parallel, in this order.
        				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        			}    				
    			}
			}

			// Catches a cancel that arrived while expand was running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
    			return;					
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the playlist as it was before expansion; the expanded one
				// replaces currentPlaylist just below.
				AudioService.onPlaylistExpanded(response);
			
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
				
				// Runs after the expanded broadcast, so the status goes on from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (savePlaylist) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
    	} else if (ACTION_SAVE.equals(action)) {
    		// With no current playlist or no filename, savePlaylist overwrites this with
    		// ERROR_SAVING and broadcasts an error.
    		setStatus(PlaylistStatus.SAVING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(getCurrentPlaylist(), filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Cancellation is handled in onStartCommand.
    	}
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so the flags are set at once
		// instead of waiting behind queued work. The cancel intent is still passed to super, which
		// queues it, and onHandleIntent does nothing with it.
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
