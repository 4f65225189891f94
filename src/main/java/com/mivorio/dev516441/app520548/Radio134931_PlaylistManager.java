/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread. The intent
 * action picks the branch in onHandleIntent. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, and each outcome goes out as a local broadcast. A successful
 * load or expand replaces the static currentPlaylist, which a later save writes out. Cancel
 * intents are intercepted in onStartCommand on the main thread, where they set volatile flags and
 * loader or expander state that the worker checks once loading or expanding returns.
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

public class Radio134931_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the broadcast actions and the service actions, and exposed through
	 * getActionPrefix.
	 */
	private static final String actionPrefix = "com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.";
	/** Package name of the application this service belongs to. */
	private static final String packageName = "com.mivorio.dev516441.app520548";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get these
	 * actions.
	 */
	private static final String PROPERTY_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String PROPERTY_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String PROPERTY_LOAD_FAILED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PROPERTY_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String PROPERTY_ERROR = actionPrefix + "broadcast.ERROR";


	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	/**
	 * Extra keys are built from packageName, not actionPrefix.
	 */
	private static final String EXTRA_FILENAME = packageName + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = packageName + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = packageName + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = packageName + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = packageName + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = packageName + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Milliseconds; a value of zero or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = packageName + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = packageName + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = packageName + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_SHARED_PREFS = packageName + ".Radio134931.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset in this class.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared across service instances; expand and save read it, and successful
	 * load and expand broadcasts replace it.
	 */
	private static Playlist currentPlaylist;


	public static String getActionPrefix() { return actionPrefix; }
	/**
	 * A max age of 0 disables the staleness check, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio134931_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}


	public Radio134931_PlaylistManager() {
		super("Radio134931_PlaylistManager");
	}


	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error. A cancel
	 * or a failure without an exception leaves the status that the caller set, LOADING. Example:
	 * maxAge 86,400,000 and a timestamp 90,000,000 ms old gives age > maxAge, so the status is
	 * STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

	    if (playlistLoader != null) {

	        try {
	            // Taken before load so the age is measured from when loading began.
	            final long currentTime = System.currentTimeMillis();

	        	playlistLoader.load(this, filename);
	            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;

	            final long age = currentTime - playlistLoader.timestamp;
            	// A negative age, meaning the timestamp is ahead of the clock, also counts as
            	// stale.
            	if (maxAge > 0L && (age < 0L || age > maxAge)) {
            		setStatus(PlaylistStatus.STALE);
            		return playlist;
            	}

            	playlist = playlistLoader.createPlaylist(this);

            	setStatus(PlaylistStatus.FRESH);

            	// AudioService receives the playlist here, before onHandleIntent sends the loaded
            	// broadcast.
            	AudioService.onPlaylistLoaded(playlist);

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
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
	 * without touching playlistLoader. Otherwise the status goes SAVING, then SAVED with a saved
	 * broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves playlistLoader running.
		setStatus(PlaylistStatus.SAVING);

		// Replaces any load loader, so onDestroy and cancel now act on this save loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;

		try {

			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

		    broadcastPlaylistSaved(filename);

	    } catch (IOException e) {
	    	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    }
	}


	/**
	 * Keeps the field and the persisted copy in step, so the static queries see the status the
	 * worker last set; commit writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(SHARED_PREF_STATUS, status);
	}


	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(PROPERTY_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}


	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_SHARED_PREFS, Radio134931_PlaylistManager.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf in readStatus, so a renamed
				// constant would make an older stored value throw IllegalArgumentException.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Carries the current status name so receivers can tell which failure happened; path and ID
	 * are added only when non-null.
	 */
	private void broadcastError(String path, String playlistID) {

		Intent intent = new Intent();
		intent.setAction(Radio134931_PlaylistManager.PROPERTY_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) intent.putExtra(EXTRA_FILENAME, path);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(intent);
	}


	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper ctx) {
		final PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}


	/**
	 * Gives UNKNOWN when the key is absent; the getString default never applies because contains
	 * is checked first.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctx) {

		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = ctx.getSharedPreferences(PLAYLIST_SHARED_PREFS, Radio134931_PlaylistManager.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(SHARED_PREF_STATUS)) {
				stat = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
				return stat;
			}
		}

		return stat;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {

		// don't cancel the loader while a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// Marks the loader cancelled unless a save is in progress, so an unfinished save is
			// not cut off; the expander below is cancelled either way.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// cancel any expansion still in progress
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	};


	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {

		// Runs on the worker thread, one queued intent at a time.
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

	    	// When the extra is absent, the max age defaults to 24 hours, 86,400,000 ms.
	    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);

	    	if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}

	    	Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation wins over the result: even after a successful load has reached
			// AudioService, a set flag gives CANCELLED_LOADING and no loaded broadcast.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
	    		return;
			}

			// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
			// reported failure without throwing.
			if (playlist == null) {

				Intent i = new Intent();
				i.setAction(PROPERTY_LOAD_FAILED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} else {
				broadcastPlaylistLoaded(filename, playlist);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist partway
			// through.
			final Playlist existingPlaylist = currentPlaylist;
			String playlistID = null;

			if (existingPlaylist != null) {

			    playlistID = existingPlaylist.id;

				// All four array resource IDs must be supplied; the default 0 is not a valid
				// resource ID, and getStringArray would throw.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String path2Save = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off here; a null path still passes, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(path2Save) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    	if (cancelled) {

		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistID);

		    	} else if (existingPlaylist != null) {

			    	final Resources res = getResources();

				    if (res != null) {
		    			expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);

		    			if (expander != null) {
		    				final String[] files = res.getStringArray(filesResID);
		    				final String[] titles = res.getStringArray(titlesResID);
		    				final String[] descriptions = res.getStringArray(descrResID);
		    				final String[] trackTypes = res.getStringArray(trackTypesResID);
		    				expander.title = existingPlaylist.title;
		    				expander.author = existingPlaylist.author;
		    				expander.description = existingPlaylist.description;
		    				expander.artwork = existingPlaylist.artwork;
		    				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		    			}
		    		}
	    		}


				// Checked before the result so that a cancel arriving during expand wins.
				if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistID);
		    		return;
				}

				if (playlist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistID);

				} else {

					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(existingPlaylist);

					// Also makes the expanded playlist the new currentPlaylist before the optional
					// save.
					broadcastPlaylistExpanded(playlist);

					if (saveAfterExpanding) savePlaylist(playlist, path2Save);
				}
			} else {
	    		// With no current playlist there is neither a path nor an ID to report.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
			}


		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String path2Save = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, path2Save);


		} else if (ACTION_CANCEL.equals(action)) {
		}
	}


	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		if (playlist == null) return;

		Intent intent = new Intent();
		intent.setAction(PROPERTY_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist == null) return;

		Intent intent = new Intent();
		intent.setAction(PROPERTY_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the intent in progress. The cancel intent itself is still
		// passed to super.
		if (intent != null) {
			String action = intent.getAction();
			if (Radio134931_PlaylistManager.ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
