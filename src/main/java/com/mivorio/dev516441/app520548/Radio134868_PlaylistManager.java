/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each step of progress is written both to the volatile status field and
 * to SharedPreferences, so the static query methods can check it from any context without a
 * service instance. A playlist that loads or expands successfully becomes the static
 * currentPlaylist, which outlives the service and is shared with callers through
 * getCurrentPlaylist and setCurrentPlaylist. Cancel intents are caught in onStartCommand on the
 * main thread, where they flag the active loader and expander while onHandleIntent is still
 * running. An expand request can chain straight into a save.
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

public class Radio134868_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while
	 * onHandleIntent uses it on the worker thread. savePlaylist also replaces it with a loader
	 * that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the persisted status, kept in step by setStatus. broadcastError and the
	 * not-loaded broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only to true, by a cancel intent; each new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist survives between intents and service instances. It is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;	
    
    // Action prefix
    private static final String ACTION_PREFIX = "com.mivorio.dev516441.app520548." +
    					"Radio134868.PlaylistManager.";    
    
    // Actions
    private static final String ACTION_LOAD = "action.LOAD";

    private static final String ACTION_EXPAND = "action.EXPAND";
    
    private static final String ACTION_SAVE = "action.SAVE";

    private static final String ACTION_CANCEL = "action.CANCEL";
    
    // Broadcasts
    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev516441.app520548." +
    					"Radio134868.PlaylistManager.";
    
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED
    			= BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
			= BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED
			= BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
			= BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_ACTION_ERROR
			= BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
    
    // Statics
	private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134868.PlaylistManager";
	
	// Keys
	private static final String KEY_STATUS = "STATUS";
    
    // Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.FILENAME";
	
	/**
	 * A value of zero or below turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.PLAYLIST_ID";		
	
	/**
	 * Read together with EXTRA_FILENAME to decide whether an expanded playlist is saved in the
	 * same pass.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548." +
				"PlaylistManager.extra.STATUS";

	public Radio134868_PlaylistManager() {
		super("Radio134868_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Max age is set to 0L, so a load started from this intent accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + ACTION_LOAD, null, context, Radio134868_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component even when
	 * no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a built playlist only if the loader finished without cancel or failure and the file
	 * is young enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. On
	 * a cancelled or failed load the status stays LOADING, and onHandleIntent sorts out the cancel
	 * case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist;
		
		// variables to receive details from saved playlist file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// record time
				long loadTime = System.currentTimeMillis();
	
				// load playlist from file
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
				
					// check age
					long age = loadTime - loader.timestamp;
					// Example: a file stamped at 1000 and loaded at 5000 has age 4000; with a max
					// of 3000 it is STALE, and with a max of 0 it is accepted. A timestamp later
					// than the load time gives a negative age, which counts as stale unless the
					// check is off.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						// build playlist
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
						
						// update AudioService
	    				AudioService.onPlaylistLoaded(playlist);
					}	
					else {
						// playlist is too old
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					// No status is set here, so a non-cancelled failure reaches the NOT_LOADED
					// broadcast still reporting LOADING.
					playlist = null;
				}
				
				return playlist;
			
			}
			catch (FileNotFoundException e) {
				// no previous playlist found
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// error loading playlist
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else {
			playlist = null;
		}
		
		return playlist;
	}

    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio134868_PlaylistManager.currentPlaylist = currentPlaylist;
	}    
    
	@Override
	public void onCreate() {
		super.onCreate();

		// create broadcaster
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * The loader is skipped while SAVING because savePlaylist reuses the same field, and flagging
     * it would interfere with a save in progress.
     */
    @Override
    public void onDestroy() {
		// cancel loading/expanding on shutdown
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		// call super implementation
		super.onDestroy();
	}    

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            // IntentService runs these one at a time, in order, on a single worker thread, so a
            // later intent waits until the current one finishes.
            if ((ACTION_PREFIX + ACTION_LOAD).equals(action)) {
                String filename;
                long maxAgeMilliSecs;
                
	    		// set status
	    		setStatus(PlaylistStatus.LOADING);
	    		
                // Load playlist from file
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one
                // day.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                	// no filename specified - error
                	setStatus(PlaylistStatus.ERROR_LOADING);
					// The filename may be null here; broadcastError then leaves out the filename
					// extra.
					broadcastError(filename, null);
                }
                else {
                	// load file
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                	// The expander is checked as well because one cancel intent flags both
                	// objects, whichever of them exists.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		// cancelled - ignore and broadcast
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                	}
                	else {
                		if (playlist == null) {
			        		// send broadcast
			        		Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Tells receivers why nothing was loaded: STALE, NOT_FOUND,
			        		// ERROR_LOADING, or LOADING when the loader failed without an
			        		// exception.
			        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        		if (filename != null) {
				        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        		}
			        		broadcastManager.sendBroadcast(broadcastIntent);	    					
                		}
                		else {
				        	if (playlist != null) {
				        		// send broadcast
				        		Intent broadcastIntent = new Intent();
				        		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		// Stored before the broadcast goes out, so receivers that call
				        		// getCurrentPlaylist already see the new playlist.
				        		currentPlaylist = playlist;
				        		if (filename != null) {
					        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        		}
				        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        		broadcastManager.sendBroadcast(broadcastIntent);
				        	}
                		}
			        	
			        	// return - action complete
			        	return;
                	}
                }
            }
            else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action)) {
	    		// set status
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
                // Expand current playlist
            	Playlist originalPlaylist = currentPlaylist;
            	if (originalPlaylist == null) {
            		// no playlist loaded - error expanding
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = originalPlaylist.id;
                Playlist expandedPlaylist = null;
                
                // Missing ids default to 0. All four must name string-array resources, because
                // getStringArray is called on each of them.
                int filenamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// True only if the save extra is set and the filename is not empty. A null
				// filename still passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean resetBookmark = !"".equals(playlistFilename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
        		// check for cancellation
            	if (cancelled) {
            		// cancelled - ignore and broadcast
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					expandedPlaylist = null;
            	}
               	else if (originalPlaylist == null) {
            		// no playlist loaded - error expanding
            		expandedPlaylist = null;
            	}
            	else {
            		// get resources
            		Resources resources = getResources();
                	if (resources == null) {
                		// no resources - error expanding
                		expandedPlaylist = null;
                	}
                	else {
                    	// create expander
		        		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
		        		if (expander == null) {
		        			// error expanding
		        			expandedPlaylist = null;
		        		}
		        		else {
		        			// retrieve arrays
		        			String[] filenames = resources.getStringArray(filenamesArrayId);
		        			String[] titles = resources.getStringArray(titlesArrayId);
		        			String[] description = resources.getStringArray(descriptionsArrayId);
		        			String[] trackTypes = resources.getStringArray(trackTypesArrayId);
		            		
		        			// Transfer values from original playlist
		        			Playlist.PlaylistExpander playlistExpander = expander;
		        			// Metadata comes from the original playlist. The resource arrays
		        			// supply only the tracks.
		        			playlistExpander.author = originalPlaylist.author;
		        			playlistExpander.description = originalPlaylist.description;
		        			playlistExpander.title = originalPlaylist.title;
		        			playlistExpander.streamUrl = originalPlaylist.streamUrl;
		        			
		        			// expand playlist
		        			expandedPlaylist = playlistExpander.expand(filenames, titles, description, trackTypes).build();
		        		}
                	}
            	}
            	
            	// Cancellation wins even if expand returned a playlist; the result is then dropped
            	// and currentPlaylist stays unchanged.
            	if (expander != null && expander.isCancelled()) {
            		// cancelled - ignore and broadcast
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
            	}
            	else if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		// update audio service with the original playlist
            		AudioService.onPlaylistExpanded(originalPlaylist);
			    	
            		// send broadcast
    	        	if (expandedPlaylist != null) {
    	        		// send broadcast
    	        		Intent broadcastIntent = new Intent();
    	        		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
    	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        		currentPlaylist = expandedPlaylist;
    	        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	        		broadcastManager.sendBroadcast(broadcastIntent);
    	        	}
    	        	
    	        	// save expanded playlist if required
    	        	if (resetBookmark) {
    	        		// Runs in the same worker pass, after the EXPANDED broadcast, so the
    	        		// status moves on to SAVING and then to SAVED or ERROR_SAVING.
    	        		savePlaylist(expandedPlaylist, playlistFilename);
    	        	}
		        	
		        	// return - action complete
		        	return;
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
 					broadcastError(null, playlistId);
            	}
            }
            else if ((ACTION_PREFIX + ACTION_SAVE).equals(action)) {
	    		// set status
	    		setStatus(PlaylistStatus.SAVING);
	    		
                // Save current playlist to file
                savePlaylist(currentPlaylist, 
                		intent.getStringExtra(EXTRA_FILENAME));
            }
            else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }    	
    }

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel take effect while a
	 * long load or expand is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
                // Cancel loading/expanding
    	    	cancelled = true;
    	        if (loader != null) {
			   		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        }
	        	if (expander != null) {
	        		// cancel expanding
	        		expander.cancel();
	        	}
    	        
    	        // stop the service
    	        stopSelf();
            }
	    }

	    return super.onStartCommand(intent, flags, startId);
	}    
    
    /**
     * Wrapping the playlist replaces the loader field. That is why onDestroy skips cancelling the
     * loader when the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
        	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				// return
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        // save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * The field and the preferences are always updated together. commit() writes synchronously, so
     * the static readers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }

	private void broadcastPlaylistSaved(String filename) {
		// send broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}    

	private void saveStatus(String key, PlaylistStatus status) {
		// Saves status to preferences
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name does not match any PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Retrieves status from preferences
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Broadcasts the current status as an error, with the optional filename and playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		// send broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it stands, so callers set the error status before calling
		// this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
}
