/*
 * Runs playlist work on the IntentService's single background thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it to disk. Each request
 * arrives as an intent whose action picks a branch in onHandleIntent, and results go out as local
 * broadcasts carrying the filename, playlist id or status name. Every status change is kept in a
 * field and also committed to private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it without a service instance. The loaded or expanded playlist lives
 * in a static field that expansion and saving read, so a load or setCurrentPlaylist must come
 * before an expand or save.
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
import com.mivorio.dev516441.app520548.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio134899_PlaylistManager extends IntentService {

	/**
	 * Each action string selects one branch of onHandleIntent; a cancel intent is also acted on
	 * earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so they do not begin with
	 * the value getPrefix returns.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_PREFS = "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager";
	private static final String PLAYLIST_PREFS_STATUS = "STATUS";

	/** Default maximum playlist age when the load intent doesn't specify one */
	private static final long EXPIRY_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand in the same
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;	
	private LocalBroadcastManager broadcaster; 
	
	/**
	 * Static, so it outlives the service instance between requests and is shared with other
	 * components through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced per request and read from the main thread so onStartCommand and onDestroy can
	 * cancel whatever work is current.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	public Radio134899_PlaylistManager() {
		super("Radio134899_PlaylistManager");
	}
	
	/**
	 * Max age 0 disables the staleness check in loadPlaylist; the one-day default applies only to
	 * load intents that omit this extra.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio134899_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
			
	@Override
	protected void onHandleIntent(Intent workIntent) {
		
		if (workIntent != null) {
			String action = workIntent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRY_AGE_MILLISECS);
				
				// An empty or missing filename ends with an ERROR broadcast holding status
				// ERROR_LOADING; when null, the filename extra is left out.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAge);
				
				// Checked after loading because cancel can flip these flags on the main thread
				// mid-load; an expander left over from an earlier request also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; if the
				// loader reports failure without an exception, status is still LOADING here.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				
				// Notify the activity that the playlist has been loaded successfully
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver calling getCurrentPlaylist sees the
					// new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the input while expanding.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String listId = inputPlaylist.id;
				// All four array ids must be supplied; the 0 default names no resource.
				final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test, since "".equals(null) is false, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveExpandedPlaylist = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);
				
				// A cancel seen before expansion starts sends CANCELLED_EXPANDING, then falls
				// through and, with no playlist built, also sends ERROR_EXPANDING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
				} else {
					if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies the input's metadata so the expanded playlist keeps its
								// creator, annotation, info and image.
								expander.creator = inputPlaylist.creator;
								expander.annotation = inputPlaylist.annotation;
								expander.info = inputPlaylist.info;
								expander.image = inputPlaylist.image;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}						
						}
					}
				}
					
				// onStartCommand or onDestroy may cancel the expander while expand runs on this
				// thread.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the input playlist here, not the expanded result.
					AudioService.onPlaylistExpanded(inputPlaylist);
					
					// Notify the activity the playlist has been expanded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so status then moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(playlist, fileName);
					}						
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; a null playlist yields ERROR_SAVING and
				// an ERROR broadcast.
				savePlaylist(currentPlaylist, fileName);
					
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Loads the specified file into memory
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxAge) {
		Playlist loadedPlaylist = null;
		
		// Assigned to the field before loading so a cancel intent can reach this loader.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when the load began, not when it finished.
				final long timeStarted = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				final long age = timeStarted - loader.timestamp;
				// Example: maxAge 86400000 and a timestamp 90000000 ms before the start give age
				// 90000000 > maxAge, so STALE and null; a future timestamp gives a negative age
				// and is stale too.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);					
				} else { 
					loadedPlaylist = loader.createPlaylist(this);					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Saves the specified playlist to disk under the specified file name
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		// Rejects bad input before a loader is built, so the field keeps the previous loader.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);		
		
		// Stored in the field while status is SAVING, which is the case onDestroy skips when
		// cancelling the loader.
		loader = new PlaylistLoader(playlist);		
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}		
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		// Persist the latest status using preferences so other components can find it
		saveStatus(PLAYLIST_PREFS_STATUS, status);
	}
	
	/** Saves the specified playlist status using preferences */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the static status checks see the value as soon
				// as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}	
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the status name so receivers can tell which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/** Returns true if other components think a playlist expansion is currently in progress */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/** Gets the currently loaded playlist; defaults to null */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Gets the current playlist loading status */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Gets the current playlist saving status */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, since an expand request can end by saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_PREFS_STATUS)) {				
				// valueOf throws IllegalArgumentException on a string that is no constant name;
				// saveStatus only ever writes name().
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/** Override of IntentService's onCreate() method */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must exist before onHandleIntent runs,
		// which onCreate provides.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** Override of IntentService's onDestroy() method */
	@Override
	public void onDestroy() {
		
		// Stop playlist loading or expanding, if in progress
		if (status != PlaylistStatus.SAVING) {
			// A loader created for saving is left running while status is SAVING, so the save can
			// finish.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) { 
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If we're being told to cancel, do so as quickly as possible
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so the flag
				// reaches work already running in onHandleIntent.
				cancelled = true;
				
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
					
				// stopSelf without a start id stops the service even with requests still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		
		// The cancel intent is still handed to super, so it is also queued and later reaches the
		// empty cancel branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/** The prefix used for all intent actions related to managing playlists */
	public static String getPrefix() {
		// The shared prefix of the action and broadcast strings above.
		return "com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.";
	}
}
