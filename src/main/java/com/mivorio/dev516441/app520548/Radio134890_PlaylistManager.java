/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the rest of the app through LocalBroadcastManager. The playlist last
 * loaded or expanded is kept in a static field, so an expand or save request works on whatever an
 * earlier load, expand or setCurrentPlaylist call left there. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences. The static isLoading, isSaving and
 * isExpanding queries read that stored status back from any context. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the active loader and expander and then stops the
 * service.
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
 * An {@link IntentService} subclass for handling background playlist operations.
 * 
 */
public class Radio134890_PlaylistManager extends IntentService 
{
	/** Loads and parses a playlist.  Uses FILENAME and MAX_AGE_MILLISECS extras. */
    public static final String ACTION_LOAD = "com.mivorio.dev516441.app520548.Radio134890.PlaylistManager." 
    	+ "action.LOAD";
    
    /** Expands a playlist, using the track resources given as extras.
     * Requires FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, 
     * optional FILENAME and optional SAVE_AFTER_EXPANDING extras. */
    public static final String ACTION_EXPAND = "com.mivorio.dev516441.app520548.Radio134890." 
    	+ "PlaylistManager.action.EXPAND";

    /** Saves a playlist to disk.  Requires FILENAME extra. */
    public static final String ACTION_SAVE = "com.mivorio.dev516441.app520548.Radio134890."
		+ "PlaylistManager.action.SAVE";
    
    /** Cancels any current load or expand operation. */
    public static final String ACTION_CANCEL = "com.mivorio.dev516441.app520548.Radio134890."
		+ "PlaylistManager.action.CANCEL";

    /** Broadcast action for when a playlist is successfully loaded. */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev516441.app520548."
    	+ "Radio134890.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action for when a playlist cannot be loaded. */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app520548."
    	+ "Radio134890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action for when a playlist is successfully expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app520548."
    	+ "Radio134890.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
    /** Broadcast action for when a playlist is successfully saved to disk */
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev516441.app520548."
    	+ "Radio134890.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast action for when an error is encountered while loading, expanding or saving
	 * a playlist. */
    public static final String ACTION_ERROR = "com.mivorio.dev516441.app520548.Radio134890."
		+ "PlaylistManager.broadcast.ERROR";

    /** Name of the file to be loaded or saved.  Used with ACTION_LOAD and ACTION_SAVE. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548."
		+ "PlaylistManager.extra.FILENAME";

    /** Current status of a load, expand or save operation.  Used with ACTION_ERROR. */
    private static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548."
    	+ "PlaylistManager.extra.STATUS";

    /** Identifier for a playlist. */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548."
    	+ "PlaylistManager.extra.PLAYLIST_ID";

    /** Maximum age, in milliseconds, before a control file is considered stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548."
    	+ "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Resource id for the list of file names. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548."
		+ "PlaylistManager.extra.FILES_RES_ID";

    /** Resource id for track titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548."
		+ "PlaylistManager.extra.TITLES_RES_ID";

    /** Resource id for track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548."
		+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource id for track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548."
   		+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** Whether or not to save a playlist, after it has been expanded. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548."
    	+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	/**
	 * Preferences file that holds only the latest status under STATUS_PREFS_KEY; setStatus writes
	 * it and readStatus reads it, so the status outlives this service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134890.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";				
	
    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent, and used by every broadcast
     * helper.
     */
    private LocalBroadcastManager broadcastManager;

    /** Reference to PlaylistExpander, used in case this service is cancelled or destroyed 
     * while an expand operation is in progress. */
	private volatile Playlist.PlaylistExpander playlistExpander; 

    /** Reference to PlaylistLoader, used in case this service is cancelled or destroyed 
     * while a load operation is in progress. */
	private volatile Playlist.PlaylistLoader playlistLoader; 
	
	/** Becomes true if a cancel intent is received. */
	private volatile boolean cancelled; 
	
	/**
	 * Static, so it outlives each service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded set it, and ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; onDestroy checks it for SAVING, and the not-loaded
	 * and error broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio134890_PlaylistManager() 
	{
		// The name given to the IntentService worker thread.
		super("Radio134890_PlaylistManager");
	}

	
	/**
	 * Creates an intent that loads the given playlist file, with no maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio134890_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist accepts any timestamp
		// when maxAgeMilliseconds <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	
	/**
	 * Every ACTION_ constant above starts with this prefix, but the EXTRA_ keys do not, because
	 * they leave out the Radio134890 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.";
	}
	
	
	/**
	 * EXPANDING counts as loading here, and isSaving also treats it as saving, because an expand
	 * can end with a save; the answer is the last committed status, which may come from an earlier
	 * run.
	 */
	static boolean isLoading(ContextWrapper currentContext)
	{
		PlaylistStatus currentStatus = readStatus(currentContext);
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}
	
	
	static boolean isSaving(ContextWrapper currentContext)
	{
		PlaylistStatus currentStatus = readStatus(currentContext);
		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING)
		{
			return true;			
		}
		return false;
	}	
	
	
	static boolean isExpanding(ContextWrapper currentContext)
	{
		PlaylistStatus currentStatus = readStatus(currentContext);
		if (currentStatus == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
	
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	
	/**
	 * Returns UNKNOWN when nothing is stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper currentContext)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = currentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY))
		{
			String statusString = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusString);
		}
		return currentStatus;		
	}
	
	
    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy with an earlier load or expand, and the worker
		// checks these flags once that work returns.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) 
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				// The loader is cancelled by writing its state directly, while the expander goes
				// through cancel().
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to super and so queued, but onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	public void onDestroy() 
	{
		// The loader is left alone during SAVING because savePlaylist reuses the playlistLoader
		// field for writing, so an in-progress save is not interrupted.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) // i.e. not cancelled already
		{
			// Handle case where we get destroyed before the loader has been cancelled.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel(); // in case we're destroyed before task has started
		}
		super.onDestroy();
	}

	
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
    			// LOADING is committed before any work starts, so isLoading returns true to other
    			// components for the whole load.
    			setStatus(PlaylistStatus.LOADING);        	

    			final String playlistFileName = intent
    				.getStringExtra(EXTRA_FILENAME);
    			// Without the extra, the maximum age defaults to one day in milliseconds;
    			// createLoadIntent sends 0 instead, which disables the check.
    			final long maxAgeMilliseconds = intent.getLongExtra(
    				EXTRA_MAX_AGE_MILLISECS,
    				86400000L); 

    			Playlist currentPlaylist = null;
    			// A missing or empty file name ends as ERROR_LOADING with an error broadcast, and
    			// no loader is created.
    			if (playlistFileName == null || "".equals(playlistFileName)) 
    			{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(playlistFileName, null);
    			}
    			else 
    			{
        			currentPlaylist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
        			// Cancellation is checked only after loadPlaylist returns, through the service
        			// flag, the loader state and any expander, so a load that succeeds after a
        			// cancel is still reported as CANCELLED_LOADING.
        			if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) 
        				&& (playlistExpander == null || !playlistExpander.isCancelled()))
        			{
        				// A null result covers not found, stale, failed and I/O errors;
        				// loadPlaylist has already set the status, which the not-loaded broadcast
        				// carries.
        				if (currentPlaylist != null) 
        				{
        	            	// Besides broadcasting, this stores the playlist in the static
        	            	// currentPlaylist, which later expand and save requests read.
        	            	broadcastPlaylistLoaded(playlistFileName, currentPlaylist);
        				} 
        				else 
        				{
        					broadcastPlaylistNotLoaded(playlistFileName);
        				}
        			} 
        			else 
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(playlistFileName, null);
	        		}
    			}    			
            }
            else if (ACTION_SAVE.equals(action)) 
            {
    			setStatus(PlaylistStatus.SAVING);
    			String saveInPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever playlist is held statically; savePlaylist broadcasts ERROR_SAVING
    			// if there is none or the file name is missing.
    			savePlaylist(Radio134890_PlaylistManager.currentPlaylist, 
    				saveInPlaylistFileName);
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// This local shadows the static field for the rest of the expand branch.
    			Playlist currentPlaylist = Radio134890_PlaylistManager.currentPlaylist;
        		if (currentPlaylist != null)
        		{
        			String playlistId = currentPlaylist.id; // make a copy, in case destroyed before expansion complete
	    			int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String saveInPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty file name turns off saving after expanding; a null name does not,
	    			// and savePlaylist then ends in ERROR_SAVING.
	    			boolean isSaveAfterExpanding = "".equals(saveInPlaylistFileName) ? false : 
	    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    			Playlist updatedPlaylist = null;
	    			// The cancel flag is checked once, before any resources are read.
	    			if (cancelled)
					{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);						
					} 
	    			else if (currentPlaylist != null) 
	    			{
	    				Resources resources = getResources();
	    				if (resources != null)
	    				{
	    					// Stored in the field so that onStartCommand and onDestroy can cancel
	    					// it while expand runs; the playlist's artist, album, year and genre
	    					// are copied onto it.
	    					playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, 
		    					currentPlaylist.title);
	    					if (playlistExpander != null)
	    					{
	    						String[] fileNames = resources.getStringArray(filesArrayRes);
	    						String[] trackTitles = resources.getStringArray(titlesArrayRes);
	    						String[] descriptions = resources.getStringArray(
	    							descriptionsArrayRes);
	    						String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
	    						playlistExpander.artist = currentPlaylist.artist;
	    						playlistExpander.album = currentPlaylist.album;
	    						playlistExpander.year = currentPlaylist.year;	    						
	    						playlistExpander.genre = currentPlaylist.genre;
	    						// The four resource arrays are passed in together for expand to
	    						// combine into the rebuilt playlist.
	    						updatedPlaylist = playlistExpander.expand(fileNames, trackTitles, 
	    							descriptions, trackTypes).build();
	    					}
	    				}
	    			}
	    			// A cancel that lands during expansion wins over any result the expander
	    			// produced.
	    			if (playlistExpander != null && playlistExpander.isCancelled()) 
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
	    			else 
	    			{
		    			if (updatedPlaylist != null) 
		    			{
		    				// The broadcast replaces the static playlist before the optional save,
		    				// so listeners get the expanded playlist first; a save then moves the
		    				// status on to SAVING and then SAVED or ERROR_SAVING.
		    				setStatus(PlaylistStatus.EXPANDED);
		    				AudioService.onPlaylistExpanded(currentPlaylist);
		    				broadcastPlaylistExpanded(updatedPlaylist);
		    				if (isSaveAfterExpanding) 
		    				{
		    					savePlaylist(updatedPlaylist, saveInPlaylistFileName);
		    				}
		    			}
		    			else 
		    			{
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, playlistId);
		    			}	    				
	    			}
        		} 
        		else 
        		{
    				// Expanding needs a playlist already in the static field, from a load or
    				// setCurrentPlaylist.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        		}
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
				// Cancellation is handled in onStartCommand
            }

        }
    }


	/**
	 * The field serves this instance, while the preference is what the static query methods read.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_PREFS_KEY, newStatus);
	}
	
	
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds) 
	{
		Playlist playlist = null;

		// Each load creates a new loader and replaces the field, so a cancel reaches the most
		// recent one.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) 
		{
			try 
			{				
	        	// Time is sampled before loading, and age is measured from it. For example, with
	        	// systemTime 100000000 and timestamp 10000000, the age is 90000000, which is above
	        	// the one-day default of 86400000, so the result is STALE.
	        	long systemTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
	        	// A cancelled or failed load returns null without setting a status, so a failed
	        	// load is reported with status still LOADING.
	        	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) 
	        	{
	        		long playlistAgeMilliseconds = systemTime - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the max age is 0 or less.
					if (maxAgeMilliseconds <= 0 || (playlistAgeMilliseconds >= 0 
						&& playlistAgeMilliseconds <= maxAgeMilliseconds)) 
					{
						// Only use the control file data if not cancelled and no error occurred
						playlist = playlistLoader.createPlaylist(this);
						// FRESH is set and AudioService is notified here, before onHandleIntent
						// sends the loaded broadcast.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} 
					else 
					{
						// The playlist is not built, so the caller sends a not-loaded broadcast
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
	        	}
			} catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String saveInPlaylistFileName)	
	{
		if (playlist != null && saveInPlaylistFileName != null 
			&& !"".equals(saveInPlaylistFileName)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the playlistLoader field, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist); 
			if (playlistLoader != null) 
			{
				try 
				{			
					playlistLoader.save(this, saveInPlaylistFileName); 
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveInPlaylistFileName);
					// Only a successful save returns here; a null playlist, a missing or empty
					// name, or an IOException all fall through to ERROR_SAVING.
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveInPlaylistFileName, null);
	}
	
	private void broadcastPlaylistSaved(String saveInPlaylistFileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, saveInPlaylistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(String playlistFileName, Playlist currentPlaylist)
	{
        Intent booksIntent = new Intent();
        booksIntent.setAction(ACTION_PLAYLIST_LOADED);
        booksIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is published statically before sending, so receivers that call
        // getCurrentPlaylist see the new one.
        Radio134890_PlaylistManager.currentPlaylist = currentPlaylist;
        booksIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        booksIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);							 			
        broadcastManager.sendBroadcast(booksIntent);
	}	

	private void broadcastPlaylistNotLoaded(String playlistFileName)
	{
        Intent booksIntent = new Intent();
        booksIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        booksIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        booksIntent.putExtra(EXTRA_STATUS, status.name());
        booksIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(booksIntent);
	}

	private void broadcastPlaylistExpanded(Playlist updatedPlaylist)
	{
        Intent booksIntent = new Intent();
        booksIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        booksIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the static playlist is replaced before receivers are told.
        Radio134890_PlaylistManager.currentPlaylist = updatedPlaylist;
        booksIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
        broadcastManager.sendBroadcast(booksIntent);
	}
	
	private void broadcastError(String playlistFileName, String playlistId)
	{
        Intent booksIntent = new Intent();
        booksIntent.setAction(ACTION_ERROR);
        booksIntent.addCategory(Intent.CATEGORY_DEFAULT);
        booksIntent.putExtra(EXTRA_STATUS, status.name());
        // The file name and the id are each added only when non-null, so receivers must handle
        // either one being absent.
        if (playlistFileName != null)
        {
        	booksIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null)
        {
        	booksIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(booksIntent);
	}



	
	// Stores the status under the given key in the private preferences.
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so readStatus elsewhere sees the new status as soon
	            // as setStatus returns on the worker thread.
	            editor.commit();
	        }
        }
    }
	
}
