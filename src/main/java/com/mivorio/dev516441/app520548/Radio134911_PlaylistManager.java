/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts and recording progress as a PlaylistStatus, both in a field and in
 * private SharedPreferences. A load request goes through loadPlaylist, which uses a
 * Playlist.PlaylistLoader, rejects stale files and, on success, stores the result in the static
 * loadedPlaylist shared by every instance. An expand request reads that static playlist, combines
 * it with string-array resources through Playlist.PlaylistExpander, replaces it, and can then save
 * it. Cancel requests are caught in onStartCommand on the main thread, so they can flag a loader
 * or expander that is already running.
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
public class Radio134911_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD 
		= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND 
		= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE 
	= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL 
		= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED 
		= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load ends without a playlist and without cancellation; EXTRA_STATUS carries the
	 * reason set in loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED
		= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent by broadcastError for bad input, cancellation, and failed expand or save, always with
	 * EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR
	= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must use these
	 * constants rather than build keys from getActionPrefix.
	 */
	public static final String EXTRA_FILENAME 
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";

	/**
	 * Zero or negative means the file never expires; when the extra is absent, ACTION_LOAD uses
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID 
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS 
		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file holding the last status under the key "STATUS", so other components can
	 * read it through readStatus without binding to the service.
	 */
	private static final String PREFS_NAME
		= "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist outlives this service instance; EXPAND and SAVE depend on an earlier
	 * successful LOAD or EXPAND, or on setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	private volatile PlaylistStatus status 
		= PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand and never reset, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	public Radio134911_PlaylistManager() {
		super("Radio134911_PlaylistManager");

	}

	/**
	 * Prefix shared by the action and broadcast strings; the extra keys do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.";
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// A loader is left alone while status is SAVING, because savePlaylist reuses the
		// playlistLoader field for writing; any other pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null) 
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
			// widening to long.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			String playlistId = null;

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, playlistId);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loading because a cancel from onStartCommand can arrive while load is
			// running; a cancelled load broadcasts an error, not PLAYLIST_NOT_LOADED.
			if (    cancelled  
					|| ((playlistLoader != null) && playlistLoader.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, playlistId);
				return;
			}

			if (playlist == null) { 
				Intent errorIntent = new Intent();
				errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(errorIntent);
			} else {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, so a failed load leaves the
					// earlier playlist in place.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy of the static, so later reassignment of the static during this branch
			// does not change which playlist is expanded.
			final Playlist loadedPlaylist = Radio134911_PlaylistManager.loadedPlaylist;

			if ((loadedPlaylist == null)) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist playlist = null;
			String playlistId = loadedPlaylist.id;
			// Each id defaults to 0 when the extra is missing; getStringArray throws
			// Resources.NotFoundException for id 0, so callers must pass all four.
			final int filesResId 
			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId 
			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId 
			= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId 
			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this test when the flag is true, and savePlaylist then
			// rejects it with ERROR_SAVING; an empty filename disables saving.
			final boolean saveAfterExpanding = 
					(("".equals(filename) == false) 
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				Resources res = getResources();
				if (res != null) {
					playlistExpander 
					= new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

					if (playlistExpander != null) {
						String[] files       = res.getStringArray(filesResId);
						String[] titles      = res.getStringArray(titlesResId);
						String[] descriptions= res.getStringArray(descriptionsResId);
						String[] trackTypes  = res.getStringArray(trackTypesResId);

						// The loaded playlist's id arrays are handed to the expander before expand
						// combines them with the resource strings.
						playlistExpander.fileIds        = loadedPlaylist.fileIds;
						playlistExpander.descriptionIds = loadedPlaylist.descriptionIds;
						playlistExpander.titleIds       = loadedPlaylist.titleIds;
						playlistExpander.typeIds        = loadedPlaylist.typeIds;

						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expanding because a cancel can arrive during expand.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(loadedPlaylist);
				
				if (playlist != null) {
					Intent expandedIntent = new Intent();

					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so a receiver that
					// calls getLoadedPlaylist sees the expanded one.
					Radio134911_PlaylistManager.loadedPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(expandedIntent);
				}

				// The save result is reported separately, through PLAYLIST_SAVED or ERROR, after
				// the expanded broadcast.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is currently shared; if none is loaded, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = Radio134911_PlaylistManager.loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is still handed to super, so it is queued and later reaches onHandleIntent,
		// whose ACTION_CANCEL branch does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancellation, loader failure, staleness or IOException, leaving status to
	 * tell which. Example: with maxAgeMillis 86,400,000 and a file timestamp 100,000,000 ms before
	 * now, age exceeds the limit and status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}

			// The time is taken before loading, so the slow read does not add to the measured age;
			// a timestamp in the future gives a negative age, which also counts as stale.
			long age = now - playlistLoader.timestamp;
			if (maxAgeMillis <= 0) {
				// never expires;
			} else if ((age < 0) || (age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.createPlaylist(this);

			// FRESH is set before AudioService is notified, so the persisted status is already
			// FRESH during that callback.
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

		} catch (IOException e) {
			// A missing file gets its own status and no stack trace, unlike other read errors.
			if(e instanceof FileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} else {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets package code set the shared playlist directly, for example before sending ACTION_SAVE.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist =  playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing playlistLoader while status is SAVING keeps onDestroy from cancelling this
		// writer.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);

		broadcastPlaylistSaved(filename);
	}

	/**
	 * Every change is also persisted, so readStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();

		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(savedIntent);
	}


	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null) {
			return;
		}

		editor.putString(name, status.name());
		// commit writes synchronously, so the stored status is up to date when the broadcast that
		// follows is sent.
		editor.commit();
	}

	/**
	 * Reports the current status field, so every caller sets the failure status first; filename
	 * and playlistId are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
    }

	/**
	 * Max age 0L makes this load ignore the file's age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio134911_PlaylistManager.ACTION_LOAD, 
				null, context, Radio134911_PlaylistManager.class);
		intent.putExtra(Radio134911_PlaylistManager.EXTRA_FILENAME, 
				filename);
		intent.putExtra(Radio134911_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Also true while EXPANDING, since expansion follows a load.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return ( (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Also true while EXPANDING, since expansion can end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return ( (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name, which holds only while saveStatus alone writes this
	 * key.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}

		return status;
	}

}
