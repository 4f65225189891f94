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
 * This class provides playlist management and is intended to execute
 * as much as possible in the background.
 */
public class Radio134876_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the service's worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcast;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// This is in memory while the app runs - in general last playlist stays current
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an intent that loads a playlist.
	 * 
	 * @param context the context to create the intent in
	 * @param fileName name of the playlist file
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		
		Intent intent = new Intent(
				"com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.LOAD",
				null, context, Radio134876_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the staleness check. Without this extra, onHandleIntent
		// falls back to 86400000 ms (24 × 60 × 60 × 1000, one day).
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	/**
	 * Load a playlist.
	 * @param fileName name of the playlist file
	 * @param maxAgeMillis maximum age of the file, or 0 for any age
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load, not from its end.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Check last modified date
					long age = now - loader.timestamp;
					// A file timestamp in the future (age < 0) also counts as stale. Example: with
					// maxAgeMillis 86400000 and a file written two days ago, age is 172800000, so
					// the status becomes STALE and null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// get the playlist
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException ex) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ex) {
				
				ex.printStackTrace(); // print the error to the console
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
	}
	
	/**
	 * Gets the prefix for actions to be used by broadcast receivers filters.
	 * 
	 * @return the prefix for actions
	 */
	public static String getActionPrefix() {
		// Every action and broadcast string used by this class starts with this prefix.
		return "com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.";
	}
	
	/**
	 * Saves the in memory playlist.
	 * 
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio134876_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist.
	 * @param fileName name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
			// Only a successful save returns early. Every other path falls through to the
			// ERROR_SAVING status and error broadcast below.
			if (playlist != null &&
				fileName != null && !"".equals(fileName)) {
			
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return;
				} catch (IOException ex) {
					ex.printStackTrace(); // print the error to the console
				}
			}
			
		// Notify interested parties of error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Sets and saves the status.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted so that the static
		// isExpanding/isLoadingOrExpanding/isSavingOrExpanding checks can read it without a
		// reference to the service. commit() writes it synchronously before any broadcast that
		// follows.
		saveStatus("STATUS", status);
	}
	
	/**
	 * Sends a broadcast intent to notify listeners that the save operation is complete.
	 * 
	 * @param fileName name of file where playlist was saved
	 */
	private void broadcastSaved(String fileName) {
		
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", fileName);

		localBroadcast.sendBroadcast(savedIntent);
		
	}
	
	/**
	 * Saves the status to the shared preferences.
	 * 
	 * @param key the key to store the status by
	 * @param status the status to be stored
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev516441.app520548.Radio134876.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a broadcast intent to notify listeners that an operation has ended with an error status.
	 * 
	 * @param fileName name of file being operated on
	 * @param playlistId id of playlist being operated on 
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so callers must call setStatus with
		// the error status before calling this.
		errorIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcast.sendBroadcast(errorIntent);
		
	}
	
	/**
	 * Gets a value indicating whether the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Gets a value indicating whether the playlist manager is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets a value indicating whether the playlist manager is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets the current playlist status from shared preferences.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev516441.app520548.Radio134876.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			
			String statusName = "STATUS";
			if (prefs.contains(statusName)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant. When the key is absent, UNKNOWN is returned.
				status = PlaylistStatus.valueOf(
						prefs.getString(statusName, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	public Radio134876_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio134876_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Used to notify listeners of progress and errors
		localBroadcast = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy() {

		// Signal the loader to stop loading as soon as it can
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() ||
				 loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			// IntentService runs queued intents one at a time, so a CANCEL handled here would wait
			// until the running load finished. That is why cancellation is done in onStartCommand
			// instead.
			if ("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.LOAD".equals(action)) {
				// Loading the playlist
				
				setStatus(PlaylistStatus.LOADING);
				
				// Get the parameters passed to us
				String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Check for a filename
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Load the playlist
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// handle cancellation
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					
				} else if (playlist != null) {

					// Let interested parties know the playlist has loaded
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						loadedIntent.putExtra(
								"com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra(
								"com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						localBroadcast.sendBroadcast(loadedIntent);
					}
					
				} else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, as set by loadPlaylist:
					// STALE, NOT_FOUND or ERROR_LOADING.
					loadedIntent.putExtra(
							"com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", status.name());
					loadedIntent.putExtra(
							"com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", fileName);

					localBroadcast.sendBroadcast(loadedIntent);
					return;
				}

			} else if ("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// expanding the playlist

				// Get the current playlist
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured up front so that every error broadcast below names the source
				// playlist.
				String sourcePlaylistId = sourcePlaylist.id;

				// Get the resource ids passed to us
				int filesResourceId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// Do we want the expanded playlist saved to a file?
				String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null file name passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(
							"com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
				}

				// Expand the playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
					// handle cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);

				} else if (sourcePlaylist != null) {

					// Get the resources and expand the playlist
					Resources resources = getResources();
					if (resources != null) {
						
						// Get the playlist to expand
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.title);
				
						if (expander != null) {
							// Expand the playlist
							String[] files =
									resources.getStringArray(filesResourceId);
							String[] titles =
									resources.getStringArray(titlesResourceId);
							String[] descriptions =
									resources.getStringArray(descriptionsResourceId);
							String[] trackTypes =
									resources.getStringArray(trackTypesResourceId);
							expander.source = sourcePlaylist.source;
							expander.rootPath = sourcePlaylist.rootPath;
							expander.sourceType = sourcePlaylist.sourceType;
							expander.group = sourcePlaylist.group;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					// handle cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					
				} else if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);

					// replace the source playlist cached playlist
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					// Let interested parties know the playlist has expanded
					if (expandedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, currentPlaylist is replaced before the broadcast so
						// receivers see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						loadedIntent.putExtra(
								"com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);

						localBroadcast.sendBroadcast(loadedIntent);
					}

					// Perform any post-expansion actions
					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, fileName);
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Notify interested parties of error expanding
					broadcastError(null, sourcePlaylistId);
				}

			} else if ("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.SAVE".equals(action)) {
				// Set here, before savePlaylist, so isSavingOrExpanding already reports true.
				// savePlaylist reports a null playlist or file name as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// saving the current playlist
				Playlist playlistToSave = getCurrentPlaylist();
				String fileName = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, fileName);
			} else  if ("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}

	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs at once on the main thread, even while onHandleIntent is still working
			// through an earlier intent. The loader and expander are expected to poll their
			// cancelled state.
			if ("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.CANCEL".equals(action)) {
				// handle cancellation
				cancelled = true;

				if (loader != null) {
					// Signal the loader to stop loading as soon as it can
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Signal the expander to stop expanding as soon as it can
					expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
    }
}
