/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. LOAD reads a file through Playlist.PlaylistLoader
 * with an age check, EXPAND rebuilds the current playlist from four resource string arrays and can
 * then save it, and SAVE writes the current playlist to a file. The current playlist lives in a
 * static field shared with other classes through static accessors. Each state change goes through
 * setStatus, which also persists the status so the static status checks work without a service
 * instance. CANCEL acts early, in onStartCommand, by flagging and cancelling the active loader or
 * expander.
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

public class Radio134924_PlaylistManager extends IntentService 
{
	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it, and SAVE
	 * reads it.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and they read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it after or before
	 * their work.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Builds an explicit LOAD intent for this service; without the max-age extra, onHandleIntent
	 * would apply its 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio134924_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the age check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old or the load is cancelled, and
	 * sets the matching status in each case except cancellation. Example: maxAgeMillis 86400000
	 * and a file stamped two hours ago give ageMillis 7200000, so the playlist is FRESH; a stamp
	 * in the future gives a negative age and counts as STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) == null) return null; // Creation failed, nothing we can do
		try 
		{
			// The time is taken before loading, so a slow load does not add to the measured age.
			final long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				final long ageMillis = timeNow - loader.timestamp;
				if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) 
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent stores it
					// in loadedPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				} 
				else 
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
        } 
		catch (final FileNotFoundException ex) 
		{
        	setStatus(PlaylistStatus.NOT_FOUND);
        } 
		catch (final IOException ex)
        {
            ex.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
	}

	public Radio134924_PlaylistManager() 
	{
		super("Radio134924_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public final static String EXTRA_MAX_AGE_MILLISECS	    = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID			= "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID			= "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID			= "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILENAME			    = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS			        = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";

	private void broadcastPlaylistSaved(final String filename) 
	{
		final Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);					
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String name, final PlaylistStatus value)
	{
		// The preferences file name is the action prefix without its trailing dot; readStatus must
		// use the same name to see what is written here.
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, value.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers must call this before broadcastError, because the error broadcast carries the
	 * current status name.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader running a save is left alone, so leaving the service does not cancel a write in
		// progress; loads and expansions are cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isPending() || loader.isRunning())) 
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) 
		{
			// Load playlist from local storage
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Defaults to 24 hours
			Playlist playlist = null;
			if ((filename != null) && !"".equals(filename)) 
			{
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist was produced.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) 
				{
					final Intent bcastIntent = new Intent();
				    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The static playlist is replaced before the broadcast goes out, so receivers
				    // calling getLoadedPlaylist see the new one.
				    loadedPlaylist = playlist;
				    bcastIntent.putExtra(EXTRA_FILENAME, filename);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastIntent);					
				} 
				else
				{
					final Intent bcastIntent = new Intent();
				    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    bcastIntent.putExtra(EXTRA_STATUS, status.name());
				    bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
			else
			{
	        	setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) 
		{
			// Expand the currently loaded playlist from resource arrays,
			// optionally saving the expanded playlist to local storage
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Taken once into a local so the whole expansion works on one playlist even if
			// setLoadedPlaylist is called meanwhile.
			final Playlist oldPlaylist = loadedPlaylist;
			if (oldPlaylist != null) 
			{
				final String oldId = oldPlaylist.id;
			    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty file name; a missing file name still
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				}
				else if (oldPlaylist != null) 
				{
					final Resources resources = getResources();
					if (resources != null) 
					{
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) 
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carries the old playlist's index, shuffle mode, position and repeat
							// mode into the expander so the expanded playlist keeps the playback
							// state.
							expander.currentIndex = oldPlaylist.currentIndex;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.position = oldPlaylist.position;
							expander.repeatMode = oldPlaylist.repeatMode;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
					// Returns before the save step, so a cancelled expansion is never written to
					// disk.
					return;
				}
				else if (playlist != null) 
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist here, while loadedPlaylist still
					// refers to it.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (playlist != null) 
					{
						final Intent bcastIntent = new Intent();
					    bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);					
					}
					if (saveAfterExpanding) 
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} 
		else if (ACTION_SAVE.equals(action)) 
		{
			// Save playlist to internal storage
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null playlist or empty file name ends in ERROR_SAVING and an error broadcast from
			// savePlaylist.
			savePlaylist(playlist, filename);
		} 
		else if (ACTION_CANCEL.equals(action)) 
		{
			// Cancellation is handled in onStartCommand
		}
	}

	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) 
	{
		loadedPlaylist = playlist;
	}

	private static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String name = "STATUS";
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		// Without a stored value the status stays UNKNOWN; the stored string must match a
		// PlaylistStatus name for valueOf.
		if ((prefs != null) && prefs.contains(name)) status = PlaylistStatus.valueOf(prefs.getString(name, PlaylistStatus.UNKNOWN.name()));
		return status;		
	}
	
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
		// with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) 
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save, which is why onDestroy checks for SAVING
			// before cancelling it.
			if ((loader = new Playlist.PlaylistLoader(playlist)) == null) return;
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} 
			catch (final IOException ex) 
			{
				ex.printStackTrace();
			}
		}
		// Reached on a missing playlist or file name and after an IOException; a successful save
		// returns before this.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// IntentService queues intents for the worker thread, so CANCEL is handled here, on
		// arrival, to reach work already running; the queued intent then does nothing in
		// onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) 
		{
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stops the service after the current intent; onDestroy then cancels any loader or
			// expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
