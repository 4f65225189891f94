package com.mivorio.dev516441.app520548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the IntentService worker thread
 * and reports the results through local broadcasts.
 */
public class Radio134920_PlaylistManager extends IntentService 
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static, so it is shared by all instances and outlives a destroyed service within the
	 * same process.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	

	public Radio134920_PlaylistManager() {
		super("Radio134920_PlaylistManager");
	}
	
	/**
	 * Action to load a playlist from storage.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.action.LOAD";
	
	/**
	 * Action to expand a playlist into individual tracks.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.action.EXPAND";
	
	/**
	 * Action to save a playlist back to storage.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.action.SAVE";
	
	/**
	 * Action to cancel the current operation.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra containing the playlist filename.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra containing the maximum allowable age in milliseconds
	 * of a stored playlist that may still be loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra containing the current status of the PlaylistManager.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra containing the Playlist ID of the Playlist that was affected.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra containing the resource ID of a string array containing media file paths.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra containing the resource ID of a string array containing track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra containing the resource ID of a string array containing track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra containing the resource ID of a string array containing track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra specifying whether a playlist should be saved to storage after it is expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast action indicating that a playlist was loaded successfully.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action indicating that a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action indicating that a playlist was expanded successfully.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action indicating that a playlist was saved successfully.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action indicating an error condition.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Creates an Intent to load a playlist from storage.
	 * @param context The Context to start the Service from.
	 * @param filename The name of the playlist file.
	 * @return An Intent with the proper action and extras set.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio134920_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent would use a default of one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from when the request
				// started. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
				// before now, the playlist is STALE.
				final long now = System.currentTimeMillis();
				storage.load(this, fileName);
				
				// Status is not changed here. It stays LOADING as set by the caller, which then
				// checks for cancellation.
				if (storage.isCancelled() || storage.hasFailed())
				{
					return result;
				}
				
				final long age = now - storage.timestamp;
				
				// A negative age means the stored timestamp is in the future, and that is also
				// treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					
					return result;
				}
				
				result = storage.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns the action prefix for this PlaylistManager. The prefix
	 * can be used for checking actions and building new intents.
	 * @return String with the action prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.";
	}
	
	/**
	 * Sets the current Playlist in the PlaylistManager.
	 * @param value Playlist object to set. 
	 */
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// The ACTION_SAVE path and the save-after-expand path both reach this check. A null or
		// empty filename ends in an error broadcast, which may carry no filename.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		
		if (storage != null)
		{
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The status is written to preferences as well as to the field. The static isLoading, isSaving
	 * and isExpanding read only the stored value, so they work without a reference to this service
	 * instance.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		persistStatus("STATUS", value);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent local = new Intent();
		local.setAction(BROADCAST_PLAYLIST_SAVED);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(local);
	}
	
	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so a status read straight after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent local = new Intent();
		local.setAction(BROADCAST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is copied into the broadcast, so callers must call setStatus before
		// broadcastError.
		local.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			local.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(local);
	}
	
	static boolean isExpanding(ContextWrapper activity)
	{
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a reference to the current Playlist in the PlaylistManager.
	 * @return A Playlist object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as both loading and saving, because an expansion may be followed by a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS"))
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast path uses broadcastManager. onCreate runs before any intent is handled,
		// so it is always set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING, the loader's state is left unchanged.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) // Load playlist
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (filename != null && !"".equals(filename))
			{
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// This check runs before the result is examined, so a cancel overrides a
				// successful load.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent local = new Intent();
						local.setAction(BROADCAST_PLAYLIST_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before broadcasting, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						local.putExtra(EXTRA_FILENAME, filename);
						local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(local);
						return;
					}
				}
				else
				{
					Intent local = new Intent();
					local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					// The status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed or
					// cancelled loader) lets receivers tell why nothing was loaded.
					local.putExtra(EXTRA_STATUS, status.name());
					local.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(local);
					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			

		}
		
		if (ACTION_EXPAND.equals(action)) // Expand playlist			
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expanded = null;
			
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else
				playlistId = playlist.id;
			
			Resources resources;
			// Each of these ids defaults to 0. getStringArray(0) throws
			// Resources.NotFoundException, so callers must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a missing filename still allows saving here.
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			}
			else if (playlist != null 
				&& (resources = getResources()) != null)
			{
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				
				if (expander != null)
				{
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					expander.description = playlist.description;
					expander.album = playlist.album;
					expander.artist = playlist.artist;
					expander.artwork = playlist.artwork;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// Set in AudioService:
				AudioService.onPlaylistExpanded(playlist);

				if (expanded != null)
				{
					Intent local = new Intent();
					local.setAction(BROADCAST_PLAYLIST_EXPANDED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers of the EXPANDED broadcast see the expanded playlist through
					// getCurrentPlaylist.
					currentPlaylist = expanded;
					local.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(local);
				}


				if (saveAfterExpanding)
				{
					savePlaylist(expanded, fileName);
					return;
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}

		if (ACTION_SAVE.equals(action)) // Save playlist
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		
		final boolean cancel = ACTION_CANCEL.equals(action); // Not used	
	}
	

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel request is handled here, on the main thread, rather than in onHandleIntent.
		// Intents are processed one at a time on the worker thread, so a queued CANCEL would only
		// be seen after the running load or expansion had finished. The volatile fields make these
		// writes visible to the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// This flag is never reset, so it stays true for the rest of this service instance's
			// lifetime.
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		// The CANCEL intent is still queued. No branch in onHandleIntent matches it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
