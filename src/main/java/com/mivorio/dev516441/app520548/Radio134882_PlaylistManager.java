/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, records progress
 * as a PlaylistStatus in a field and in private SharedPreferences, and reports outcomes through
 * local broadcasts. onHandleIntent dispatches by action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from four string-array resources
 * on top of the current one, and SAVE writes the current playlist. The static currentPlaylist is
 * shared by these actions and by callers of getCurrentPlaylist and setCurrentPlaylist, so EXPAND
 * and SAVE need a playlist loaded or set first. CANCEL is handled in onStartCommand on the main
 * thread by flagging the active loader or expander and stopping the service. The static status
 * queries read the stored preference, so they work without a service instance.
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

public class Radio134882_PlaylistManager extends IntentService {


/**
 * Volatile because onStartCommand and onDestroy change this loader's state on the main thread
 * while onHandleIntent uses it on the worker thread.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
/**
 * Static, so it outlives each service instance. Successful LOAD and EXPAND replace it, and SAVE
 * reads it.
 */
private static Playlist currentPlaylist;
/**
 * Set by a CANCEL intent and checked after loading and before expanding.
 */
private volatile boolean cancelled;
/**
 * Mirrors the last value written by setStatus. Error and not-loaded broadcasts carry its name.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private LocalBroadcastManager localBroadcast;

private static final String INTENT_ACTION_PREFIX =
		"com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.";

private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

private static final String EXTRA_PREFIX = "com.mivorio.dev516441.app520548.PlaylistManager.extra.";

private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134882.PlaylistManager";
private static final String PREF_STATUS = "STATUS";

public Radio134882_PlaylistManager() {
    super("Radio134882_PlaylistManager");
}

/**
 * Max age 0 turns off the staleness check in loadPlaylist, so a readable file is accepted whatever
 * its timestamp. An intent without this extra gets one day instead (the default in
 * onHandleIntent).
 */
static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio134882_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	return intent;
}

/**
 * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error. Each
 * of these except cancel and hasFailed also sets a status that explains the null. Example: with
 * maxAgeMillis 86400000 and a file stamped 90000000 ms ago, age exceeds the limit, so the status
 * becomes STALE and null is returned.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {

	Playlist result = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
		try {
			long now = System.currentTimeMillis();
			long age;
			loader.load(this, filename);
			if (!loader.isCancelled()) {
				if (!loader.hasFailed()) {
					age = now - loader.timestamp;
					// A negative age means the stored timestamp lies in the future, and that also
					// counts as stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			// Must stay ahead of the IOException catch, because FileNotFoundException is a
			// subclass and would otherwise be handled as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}

	return result;
}

public static String getIntentActionPrefix() {
	return INTENT_ACTION_PREFIX;
}

static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
}

private void savePlaylist(Playlist playlist, String filename) {
	// A null or empty filename, or a null playlist, is reported as ERROR_SAVING without touching
	// any file.
	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); // Filename invalid or playlist null
	}
	else {
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader with one wrapping this playlist. While the status is SAVING,
		// onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}

private void setStatus(PlaylistStatus newStatus) {
	this.status = newStatus;
	// Writing the preference as well as the field lets readStatus in other components see progress
	// without a reference to this service.
	saveStatus(PREF_STATUS, newStatus);
}

private void broadcastPlaylistSaved(String filename) {

	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	localBroadcast.sendBroadcast(intent);

}

private void saveStatus(String preference, PlaylistStatus value) {
	SharedPreferences Prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (Prefs != null) {
		SharedPreferences.Editor Editor = Prefs.edit();
		if (Editor != null) {
			Editor.putString(preference, value.name());
			// commit blocks until the value is stored, so a status read right after sees it.
			Editor.commit();
		}
	}
}

private void broadcastError(String filename, String playlistId) {

	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Receivers tell failures apart by this status name. The filename and playlist id extras are
	// added only when non-null.
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null){
		intent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null){
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	localBroadcast.sendBroadcast(intent);

}

static boolean isExpanding(ContextWrapper context) {
	// Reads the stored status, so it reflects the last value any instance of this service wrote.
	return (readStatus(context) == PlaylistStatus.EXPANDING);
}

static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

static boolean isLoading(ContextWrapper context) {
	PlaylistStatus currentStatus = readStatus(context);
	// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
	return ((currentStatus == PlaylistStatus.LOADING)
			|| (currentStatus == PlaylistStatus.EXPANDING));
}

static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus currentStatus = readStatus(context);
	return ((currentStatus == PlaylistStatus.SAVING)
			|| (currentStatus == PlaylistStatus.EXPANDING));
}

private static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (preferences != null) {
		if (preferences.contains(PREF_STATUS)) {
			// If the key is missing, the result stays UNKNOWN. valueOf throws
			// IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	}

	return result;
}

@Override
public void onCreate() {
	super.onCreate();
	// Every broadcast helper uses this. onCreate runs before onStartCommand and onHandleIntent, so
	// it is set in time.
	localBroadcast = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// A loader that is saving is left to finish. Any other running or pending load is marked
	// cancelled.
	if (status != PlaylistStatus.SAVING) {
		if (loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	}
	if (expander != null) {
		if (expander.isRunning() || expander.isPending()) {
			expander.cancel();
		}
	}
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra the limit is 86400000 ms, one day. createLoadIntent always
			// supplies 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel can arrive while loadPlaylist runs. It wins over a successful load, so
				// no LOADED broadcast follows it.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast(notLoadedIntent);
					}
					else {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load, just before the
                            // LOADED broadcast that announces it.
                            currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcast.sendBroadcast(intent2);
						}
					}
				}
			}
		}
		else {
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // No original playlist to work on
				}
				else {
					String originalID = original.id;
					Playlist theExpanded = null;
					// A missing resource extra leaves id 0, which is not a valid resource, so
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpandingEnabled = !("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					}
					else {
						if (original == null) {
							theExpanded = null;
						}
						else {
							Resources resources = getResources();
							if (resources == null) {
								theExpanded = null;
							}
							else {
								expander = new Playlist.PlaylistExpander(original.id, original.title);
								if (expander == null) {
									theExpanded = null;
								}
								else {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = original.description;
									expander.imageUrl = original.imageUrl;
									expander.author = original.author;
									expander.category = original.category;
									theExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A CANCEL handled during expand() marks the expander cancelled. That takes
					// priority over a built result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalID);
					}
					else {
						if (theExpanded == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalID);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, before currentPlaylist
							// is switched to the expanded one.
							AudioService.onPlaylistExpanded(original);
							if (theExpanded != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = theExpanded;
								intent2.putExtra(EXTRA_PLAYLIST_ID, theExpanded.id);
								localBroadcast.sendBroadcast(intent2);
							}
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpandingEnabled) {
								savePlaylist(theExpanded, filename);
							}
						}
					}
				}
			}
			else {
				if (ACTION_SAVE.equals(action)) {
					// Saves whatever currentPlaylist holds now. savePlaylist rejects it if it is
					// null.
					setStatus(PlaylistStatus.SAVING);
					// This action saves the current playlist
					Playlist playlist = currentPlaylist;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				}
				else {
					if (ACTION_CANCEL.equals(action)) {
						// Cancellation is handled in onStartCommand
					}
				}
			}
        }
    }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		String action = intent.getAction();
		// onStartCommand runs on the main thread before the intent is queued. This lets a cancel
		// reach work already running in onHandleIntent, which would otherwise block the queue.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	}

	// The cancel intent is still passed on and queued. onHandleIntent takes no action for it.
	return super.onStartCommand(intent, flags, startId);
}

}
