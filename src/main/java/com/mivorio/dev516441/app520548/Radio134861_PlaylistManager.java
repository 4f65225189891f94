/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The LOAD action reads a playlist file through
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age. EXPAND rebuilds the
 * current playlist from four string-array resources, using Playlist.PlaylistExpander. SAVE writes
 * the current playlist to a file. The static currentPlaylist is shared between requests and across
 * instances. Every status change is stored in SharedPreferences, so the static
 * isLoading/isSaving/isExpanding queries can read it from any context without a service instance.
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

public class Radio134861_PlaylistManager extends IntentService
{
	/**
	 * Set by a successful load or expand and read by the EXPAND and SAVE actions; it is static, so
	 * it outlives the service instance that set it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark it cancelled
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the last status, used for the STATUS extra in broadcasts; setStatus keeps
	 * it equal to the stored preference.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so it affects every later
	 * request handled by this instance.
	 */
	private volatile boolean cancelled;
	
	public Radio134861_PlaylistManager()
	{
		super("Radio134861_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A PlaylistManager intent to load the currentPlaylist.
	 *
	 * @param context
	 * @return An appropriately pre-configured intent ready for sending to Playlist Manager.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.LOAD", null, context, Radio134861_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", playlistFilename);
		// A maximum age of 0 disables the staleness check in loadPlaylist, so any saved playlist
		// is accepted.
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Common prefix of the action and broadcast strings used below.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; the status written here
	 * tells the caller which of these happened.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge)
	{
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null)
		{
			try
			{
				// The time is taken before load() runs, so the age is measured from when the
				// request started.
				long timeNow = System.currentTimeMillis();

				this.loader.load(this, playlistFilename);

				// A cancelled or failed loader leaves the status at LOADING, so the caller must
				// check isCancelled itself.
				if (this.loader.isCancelled() || this.loader.hasFailed())
					playlist = null;
				else
				{
					long playlistAge = timeNow - this.loader.timestamp;

					// Negative ages (a timestamp in the future) count as stale too. Example:
					// maxAge 86400000 and a timestamp 90000000 ms before timeNow give an age of
					// 90000000, which exceeds maxAge, so the status becomes STALE and null is
					// returned.
					if ((maxAge > 0L) && ((playlistAge < 0L) || (playlistAge > maxAge)))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the new playlist before the PLAYLIST_LOADED
						// broadcast goes out in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// An I/O failure other than a missing file is reported as ERROR_LOADING; a missing
				// file is reported separately as NOT_FOUND above.
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
	 * IOException all end at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, playlistFilename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(playlistFilename);
					
					// Returning here skips the error status and error broadcast after the method
					// body.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * The field is written before the preference, so a broadcast built right after this call
	 * carries the new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String fieldName, PlaylistStatus value)
	{
		SharedPreferences playlistManagerPrefs = getSharedPreferences("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager", Context.MODE_PRIVATE);
		
		if (playlistManagerPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(fieldName, value.name());
				// commit() writes synchronously, so a status query from another component sees the
				// new value once this returns.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", playlistFilename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read from the field, so setStatus must be called before this method.
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null)
			intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", playlistFilename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * These static queries read the stored status rather than the field, so callers need only a
	 * context, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING counts as saving as well as loading, so a running expand makes both isLoading and
	 * isSaving true.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager", Context.MODE_PRIVATE);
		
		// If no status has been stored yet, this returns UNKNOWN.
		if ((playlistManagerPrefs != null) && playlistManagerPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here rather than in the constructor because the service context is only usable
		// once onCreate runs.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so an in-progress save can still write its
		// file when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms (24 × 60 × 60 × 1000, one day) applies only when the
				// extra is absent; createLoadIntent always sets 0.
				final long maxAge = intent.getLongExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((playlistFilename == null) || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					
					// Cancellation is checked after loading returns, because a cancel from
					// onStartCommand can arrive while load() is running on this thread.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					
					// The receiver tells STALE, NOT_FOUND and ERROR_LOADING apart from the STATUS
					// extra set inside loadPlaylist.
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", playlistFilename);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new one.
							Radio134861_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = Radio134861_PlaylistManager.currentPlaylist;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Each extra names a string-array resource holding one field per track; files,
					// titles, descriptions and track types are passed to expand together.
					int filesResIdentifier = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResIdentifier = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResIdentifier = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResIdentifier = intent.getIntExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedPlaylistFilename = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME");
					// Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag set
					// to true; the flag defaults to false.
					boolean saveAfterExpanding = ((!"".equals(expandedPlaylistFilename)) && intent.getBooleanExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources playlistResources = getResources();
						
						if (playlistResources != null)
						{
							// The expander keeps the playlist's id and title and copies its
							// description, category, author and image URL, so only the track list
							// changes.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (this.expander != null)
							{
								String[] files = playlistResources.getStringArray(filesResIdentifier);
								String[] titles = playlistResources.getStringArray(titlesResIdentifier);
								String[] descriptions = playlistResources.getStringArray(descriptionsResIdentifier);
								String[] trackTypes = playlistResources.getStringArray(trackTypesResIdentifier);
								
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								this.expander.author = playlist.author;
								this.expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives during expand() is seen here and takes priority over
					// the expansion result.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// action writes the expanded version.
							Radio134861_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on this same worker thread after the expanded broadcast
						// has been sent, so PLAYLIST_SAVED or the error broadcast follows
						// PLAYLIST_EXPANDED.
						if (expandedPlaylist != null && saveAfterExpanding)
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					}
			}
			else if ("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself; with no current playlist it ends at
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio134861_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, so it can flag the running
		// loader or expander while the worker thread is busy. Intents handled in onHandleIntent
		// would only be seen after the current job finishes.
		if ((intent != null) && "com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled = true;
			
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (this.expander != null)
				this.expander.cancel();
			
			// Stopping the service also leads to onDestroy, which cancels any loader or expander
			// that is still pending or running.
			stopSelf();
		}
		
		// The CANCEL intent is still queued by the superclass; when it reaches onHandleIntent, its
		// branch there does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
