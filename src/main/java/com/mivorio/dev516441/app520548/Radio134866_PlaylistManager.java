/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome as a local broadcast. Every
 * status change goes both to a volatile field and to SharedPreferences, so the static isLoading,
 * isSaving and isExpanding helpers can read it from any context without a service instance. The
 * static currentPlaylist is shared state: loaded and expanded broadcasts set it, and the expand
 * and save actions read it as their source, so expanding or saving before a successful load or
 * setCurrentPlaylist ends in an error broadcast. Cancel requests are handled in onStartCommand on
 * the main thread and set flags that the worker checks after loading or expanding returns.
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
 * An {@link IntentService} subclass for managing playlists in a background thread.
 */
public class Radio134866_PlaylistManager extends IntentService {

	/**
	 * Namespace for every action and broadcast string below; receivers must match the full
	 * concatenated strings.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.";
	}

	public static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this app process get it.
	 */
	public static final String BROADCAST_ERROR            = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED  = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED   = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys use a shorter prefix than the actions, so they are not built from getPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.";
	public static final String EXTRA_FILENAME                = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                  = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	/**
	 * When this extra is absent, onHandleIntent uses 86400000 ms; a value of zero or below turns
	 * the age check off, since loadPlaylist only tests it when it is greater than zero.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Preferences file and key that hold the status enum's name; readStatus parses it back with
	 * valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134866.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true here.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recent expander and loader, replaced on each request, so onDestroy and a cancel
	 * request reach the one currently in use.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader    loader;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService.
	 */
	public Radio134866_PlaylistManager() {
		super("Radio134866_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist file
	 * @param ctx the context requesting the creation
	 * @param filename the filename to use for the request
	 * @return the intent
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio134866_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With zero, a stored playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; for example, with maxAgeInMS 86400000 and a timestamp 90000000 ms old, age
     * exceeds the limit, status becomes STALE and null is returned. It sets status but sends no
     * broadcast; the caller does that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMS) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			// Taken before loading so age is measured from the start of the request; a timestamp
			// later than this gives a negative age, which also counts as stale.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (!(loader.isCancelled() || loader.hasFailed())) { // If cancelled or error, no playlist to return

				long lastModified = loader.timestamp;
				long age = now - lastModified;

				// If we need a playlist of a certain age, and this one's too old, don't return a playlist.
				if (maxAgeInMS > 0 && (age < 0 || age > maxAgeInMS)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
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
	 * Every path ends in either a saved or an error broadcast; a null playlist or a null or empty
	 * filename fails at once with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// The SAVING status also stops onDestroy from cancelling this loader while it writes.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is left to finish; any pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
	 * worker is still busy; the cancel intent is still queued by super and then ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();

				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This is the main service method to handle the requested actions
	 * passed in as an Intent. The intent's action (such as ACTION_LOAD, etc.)
	 * selects the work to do.
	 *
	 * @param intent contains the playlist action data.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends zero.
				final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeInMS);

				// Checked after loading returns, so a playlist that was produced is discarded if a
				// cancel arrived meanwhile; a cancelled expander left from an earlier expand also
				// counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this
						.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result covers NOT_FOUND, STALE and ERROR_LOADING; the status goes out in
				// EXTRA_STATUS, and stays LOADING if the loader failed without throwing.
				if (playlist != null) {
					broadcastLoaded(filename, playlist);

				} else {
					broadcastNotLoaded(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured before expanding so error broadcasts can name the source playlist.
				String playlistId = source.id;

				// Each id must name a string-array resource, because expandPlaylist passes them
				// straight to getStringArray; a missing extra yields 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so saving may be requested and then fail
				// inside savePlaylist with ERROR_SAVING.
				if (!"".equals(savedFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					playlist = null;
				} else {
					playlist = expandPlaylist(source, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// AudioService is told about the source playlist, then broadcastExpanded replaces
				// currentPlaylist with the expanded one before any save.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(source);
					broadcastExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, savedFilename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Copies the source's id, title and metadata into a new expander, then expands it with the
	 * four resource arrays and builds the result; it returns null only for a null source or
	 * missing resources.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {

		if (playlist == null) {
			return null;
		}

		Resources r = getResources();
		if (r == null) {
			return null;
		}

		Playlist newPlaylist = null;
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

		if (expander != null) {
			String[] files = r.getStringArray(filesResId);
			String[] titles = r.getStringArray(titlesResId);
			String[] descriptions = r.getStringArray(descriptionsResId);
			String[] trackTypes = r.getStringArray(trackTypesResId);

			expander.lastModified = playlist.lastModified;
			expander.author = playlist.author;
			expander.description = playlist.description;
			expander.imageUrl = playlist.imageUrl;

			Playlist p = expander.expand(files, titles, descriptions, trackTypes).build();
			newPlaylist = p;
		}

		return newPlaylist;
	}

	/**
	 * The field serves this instance's broadcasts; the preference serves the static readers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	private void persistStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist see the loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the status name is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper service) {
		return readStatus(service) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio134866_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for a
	 * name outside the enum, though persistStatus only ever writes enum names.
	 */
	private static PlaylistStatus readStatus(ContextWrapper service) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

}
