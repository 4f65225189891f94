/*
 * Runs playlist jobs one intent at a time on a worker thread. LOAD reads a playlist file and
 * checks its age, EXPAND builds a larger playlist from four resource string arrays, and SAVE
 * writes a playlist to a file. Each outcome is reported through local broadcasts. A CANCEL intent
 * is caught in onStartCommand on the main thread, where it sets volatile flags and marks the
 * current loader or expander cancelled; the worker checks these after each step. Status is kept in
 * a field and also committed to private SharedPreferences, so static queries such as isLoading
 * work from other components. Expand and default save act on the static loadedPlaylist, so they
 * need a prior successful load, expand or setLoadedPlaylist.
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
 * Because IntentService queues intents, LOAD, EXPAND and SAVE never overlap within one instance;
 * only CANCEL acts before it is queued.
 */
public class Radio134885_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.";
	
	/**
	 * Preferences file holding a single key, STATUS, whose value is a PlaylistStatus name.
	 */
	private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev516441.app520548.Radio134885.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";
	
	private static final long DEFAULT_MAX_AGE = 1 * 24 * 60 * 60 * 1000;	//1 day in milliseconds

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Static, so it outlives the service between intents and is shared with callers of
	 * getLoadedPlaylist and setLoadedPlaylist; it is replaced only when a load or expand succeeds.
	 */
	private static Playlist loadedPlaylist;
	 
	private LocalBroadcastManager broadcastManager;

 	/**
 	 * Volatile because it is written on the worker thread and read in onDestroy on the main
 	 * thread.
 	 */
 	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader used by the current load or save, so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	public Radio134885_PlaylistManager()
	{
		super("Radio134885_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before validation, so an empty filename still moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);	//1 day if not in intent
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns and takes priority over a
					// result, so a playlist read just before a cancel is neither broadcast nor
					// stored in loadedPlaylist.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Here status holds whatever loadPlaylist left, for example STALE for an
						// old file or NOT_FOUND for a missing one, and receivers read the reason
						// from EXTRA_STATUS.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
	
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once, so a concurrent setLoadedPlaylist cannot change the
				// playlist partway through this branch.
				final Playlist playlist = loadedPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// A missing extra reaches getStringArray as id 0, so callers must supply all
					// four array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off here; a null one passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist expandedPlaylist;
					
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
	
					// The expander's own cancel flag is checked before the result, so an expansion
					// cancelled midway reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; broadcastPlaylistExpanded then makes the
						// expanded playlist the loaded one before receivers hear of it.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						if (saveAfterExpanding) {
							// Saving comes after the EXPANDED broadcast, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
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

				// Saves the static playlist as it stands; if nothing is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		final Resources resources = getResources();
		
		Playlist expandedPlaylist = null;
		
		if (playlist != null && resources != null) {
			// Stored in the field so onStartCommand and onDestroy can cancel it while expand runs.
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			
			if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				// A local copy of the volatile field keeps this call on one expander even if the
				// field is later reassigned.
				final Playlist.PlaylistExpander playlistExpander = expander;
				// Copies the metadata that the expander's constructor does not take, so the built
				// playlist keeps it.
				playlistExpander.creator = playlist.creator;
				playlistExpander.info = playlist.info;
				playlistExpander.annotation = playlist.annotation;
				playlistExpander.image = playlist.image;
				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		
		return expandedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saving reuses the store field so a cancel or onDestroy can reach the saver too.
			store = new Playlist.PlaylistLoader(playlist);
		
			if (store == null) return;

			try {
				// Success returns early; an IOException falls through to the shared error path
				// below, as does a null playlist or a null or empty filename.
				store.save(this, filename);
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
		
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so a receiver that calls getLoadedPlaylist sees the new
			// playlist.
			loadedPlaylist = playlist;
			
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so the expanded playlist becomes the one later saved by
			// ACTION_SAVE.
			loadedPlaylist = expandedPlaylist;
			
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller set just before, so each caller sets a specific error
		// status first; a null filename or id is left out.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		
		if (store == null) return playlist;

		try {
			// Taken before the load, so time spent reading does not add to the playlist's age.
			final long now = System.currentTimeMillis();
			
			store.load(this, filename);
			
			if (store.isCancelled() || store.hasFailed()) return playlist;	//loading has been cancelled or the loader closed
			
			long playlistAge = now - store.timestamp;	//age in milliseconds

			// Example: with maxAge 86,400,000 and a file stamped two days ago, the age is
			// 172,800,000, which exceeds maxAge, so the result is STALE and null. With maxAge 0,
			// any age is accepted.
			if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {	//a future dated playlist or one beyond its use by date
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = store.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of a fresh playlist here, before onHandleIntent checks for
				// cancellation.
				AudioService.onPlaylistLoaded(playlist);
			}
			
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, apart from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Static so other components can read the status through their own context; with no stored key
	 * it returns UNKNOWN.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
	
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows and static readers see it.
				editor.commit();
			}
		}
	}
	
	/**
	 * @return the last loaded or expanded playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Updates both the field, used in broadcasts, and the stored copy, used by the static queries.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus(STATUS_KEY, status);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as saving here as well as loading in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) ==  PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Set on the main thread in onStartCommand and read by the worker, so it is volatile.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistExpander expander;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already in progress; the queued CANCEL later does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
				
			// Asks the service to stop, which leads to onDestroy and its own cancel checks.
			stopSelf();
		}
			
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING // use the 'save' process to tidy up.
				&& store != null
				&& (store.isPending() || store.isRunning())	// only while still busy
				) {	
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	//stop the pending work
		}
		
		if (expander != null
				&& (expander.isRunning() || expander.isPending())	// only while still busy
				) {	
			expander.cancel();	//stop the pending work
		}
		
		super.onDestroy();
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	//Construct and return the intent to load a playlist
	static Intent createLoadIntent(Context contextSource, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, contextSource, Radio134885_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a playlist made by this intent loads
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
}
