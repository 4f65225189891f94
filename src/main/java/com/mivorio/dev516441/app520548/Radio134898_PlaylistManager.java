/*
 * Runs playlist work on a background queue: load, expand and save requests arrive as intents that
 * onHandleIntent handles one at a time. A cancel intent is caught earlier, in onStartCommand, so
 * it can stop work that is already running. A loaded or expanded playlist is kept in a static
 * field that other classes read through getLoadedPlaylist. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, which the static isLoading, isExpanding and
 * isSaving helpers read back. Results reach listeners as local broadcasts.
 */
package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev516441.app520548.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app520548.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio134898_PlaylistManager extends IntentService {

	private static final String loadActionName = "LOAD";
	private static final String expandActionName = "EXPAND";
	private static final String saveActionName = "SAVE";
	private static final String cancelActionName = "CANCEL";
	private static final String loadedBroadcastName = "PLAYLIST_LOADED";
	private static final String notLoadedBroadcastName = "PLAYLIST_NOT_LOADED";
	private static final String expandedBroadcastName = "PLAYLIST_EXPANDED";
	private static final String savedBroadcastName = "PLAYLIST_SAVED";
	private static final String errorBroadcastName = "ERROR";

	/**
	 * Every extra key is this prefix followed by one of the key names below, so senders and
	 * receivers must build keys the same way.
	 */
	private static final String extraPrefix = "com.mivorio.dev516441.app520548.PlaylistManager.extra.";

	private static final String statusKey = "STATUS";
	private static final String fileNameKey = "FILENAME";
	/**
	 * statusKey names the shared-preferences entry and statusNameKey names the broadcast extra;
	 * both hold a PlaylistStatus name.
	 */
	private static final String statusNameKey = "STATUS";
	private static final String playlistIdKey = "PLAYLIST_ID";
	private static final String maxAgeKey = "MAX_AGE_MILLISECS";
	private static final String saveAfterExpandKey = "SAVE_AFTER_EXPANDING";
	private static final String filesResourceIdKey = "FILES_RES_ID";
	private static final String titlesResourceIdKey = "TITLES_RES_ID";
	private static final String descriptionsResourceIdKey = "DESCRIPTIONS_RES_ID";
	private static final String trackTypesResourceIdKey = "TRACK_TYPES_RES_ID";

	private static final String sharedPrefsName = "com.mivorio.dev516441.app520548.Radio134898.PlaylistManager";

	/**
	 * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name, so the
	 * load action ends in "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.";
	}

	/**
	 * The last status set by this instance, written on the worker thread and read by onDestroy on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action." + loadActionName, null, context,
				Radio134898_PlaylistManager.class);
		intent.putExtra(extraPrefix + fileNameKey, fileName);
		intent.putExtra(extraPrefix + maxAgeKey, 0L);
		return intent;
	}

	/**
	 * These are volatile because the worker thread assigns them, while onStartCommand and
	 * onDestroy cancel them from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so later load and expand requests to
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Radio134898_PlaylistManager() {
		super("Radio134898_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action." + loadActionName).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extraPrefix + fileNameKey);
				// When the extra is absent the max age defaults to 24*60*60*1000 = 86,400,000 ms,
				// which is one day.
				long maxAge = intent.getLongExtra(extraPrefix + maxAgeKey, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after the load returns, so a cancel that arrives
				// during the load discards even a playlist that loaded successfully.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(getActionPrefix() + "broadcast." + loadedBroadcastName);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers
						// calling getLoadedPlaylist see the new one.
						loadedPlaylist = playlist;
						playlistLoadedIntent.putExtra(extraPrefix + fileNameKey, filename);
						playlistLoadedIntent.putExtra(extraPrefix + playlistIdKey, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(getActionPrefix() + "broadcast." + notLoadedBroadcastName);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left behind, such as STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					playlistLoadedIntent.putExtra(extraPrefix + statusNameKey, status.name());
					playlistLoadedIntent.putExtra(extraPrefix + fileNameKey, filename);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			}
			else if ((getActionPrefix() + "action." + expandActionName).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist kept by an earlier load or expand; if there is
				// none, the request fails at once.
				Playlist playlist = loadedPlaylist;
				String oldPlaylistId = null;
				if (playlist != null) {
					oldPlaylistId = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each id names a string-array resource that expandPlaylist reads.
				int filesResId = intent.getIntExtra(extraPrefix + filesResourceIdKey, 0);
				int titlesResId = intent.getIntExtra(extraPrefix + titlesResourceIdKey, 0);
				int descrsResId = intent.getIntExtra(extraPrefix + descriptionsResourceIdKey, 0);
				int trackTypesResId = intent.getIntExtra(extraPrefix + trackTypesResourceIdKey, 0);
				String oldFileName = intent.getStringExtra(extraPrefix + fileNameKey);
				// Saving after expansion needs both the flag and a file name; an empty name turns
				// the save off.
				boolean saveAfterExpanding = "".equals(oldFileName) ? false : intent.getBooleanExtra(extraPrefix + saveAfterExpandKey, false);

				Playlist newPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					newPlaylist = null;
				}
				else {
					newPlaylist = expandPlaylist(filesResId, titlesResId, descrsResId, trackTypesResId, playlist);
				}

				// A cancel that arrives while expanding is only noticed here, after expandPlaylist
				// has returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (newPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(getActionPrefix() + "broadcast." + expandedBroadcastName);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the static playlist before broadcasting, so readers of
						// getLoadedPlaylist get the expanded playlist.
						loadedPlaylist = newPlaylist;
						playlistExpandedIntent.putExtra(extraPrefix + playlistIdKey, newPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					if (saveAfterExpanding)
						savePlaylist(newPlaylist, oldFileName);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
			}
			else if ((getActionPrefix() + "action." + saveActionName).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is held at the moment; savePlaylist reports an error if
				// there is none or no file name is given.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(extraPrefix + fileNameKey);
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action." + cancelActionName).equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness or an I/O error, and leaves the reason in status;
	 * a cancelled or failed loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		// Kept in the field so that onStartCommand and onDestroy can cancel it.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					if (maxAge > 0) {
						long age = now - loader.timestamp;
						// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age
						// exceeds maxAge and the file is STALE; a timestamp in the future gives a
						// negative age and is also stale.
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told only about a playlist that passed every check.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Builds a new playlist from four string arrays and copies over the current index, repeat
	 * mode, shuffle mode and position, so playback can continue at the same place.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId, int descrsResId, int trackTypesResId, Playlist oldPlaylist) {
		Playlist newPlaylist = null;

		if (oldPlaylist != null)
		{
			Resources resources = this.getResources();
			if (resources != null) {
				// The expander keeps the old playlist's id and title and is held in the field so a
				// cancel can reach it.
				expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
				if (expander != null) {
					String[] urls = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descrsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					expander.currentIndex = oldPlaylist.currentIndex;
					expander.repeatMode = oldPlaylist.repeatMode;
					expander.shuffleMode = oldPlaylist.shuffleMode;
					expander.position = oldPlaylist.position;

					newPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
				}
			}
		}
		return newPlaylist;
	}

	/**
	 * Checks the inputs, then writes through a loader built around the playlist, and reports the
	 * outcome as a SAVED or ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so onDestroy finds this loader; while the status is SAVING,
		// onDestroy does not cancel it.
		loader = new PlaylistLoader(playlist);
		if (loader != null)
		{
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Each change is also persisted, so the static status helpers can see it from other
	 * components.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		saveStatus(statusKey, value);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a reader that checks right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status, and adds the file name and playlist id only when they are
	 * not null.
	 */
	private void broadcastError(String fileName, String currentPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast." + errorBroadcastName);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(extraPrefix + statusNameKey, status.name());
		if (fileName != null)
			errorIntent.putExtra(extraPrefix + fileNameKey, fileName);
		if (currentPlaylistId != null)
			errorIntent.putExtra(extraPrefix + playlistIdKey, currentPlaylistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast." + savedBroadcastName);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(extraPrefix + fileNameKey, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance;
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        // Both SAVING and EXPANDING count as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(statusKey))
            status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

	@Override public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they are delivered only within the app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// While saving, the loader is left alone so the write can finish; otherwise a pending or
		// running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect during a running job instead of waiting behind it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action." + cancelActionName).equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The CANCEL intent is still passed to super and queued, where onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
