/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: loading a playlist
 * from a file, expanding the current playlist with track data from string-array resources, and
 * saving it to a file. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks work from any
 * component without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist lives in a static field shared with
 * callers. A CANCEL intent is acted on in onStartCommand, on the main thread, by flagging the
 * loader and expander that the worker thread checks.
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

public class Radio134883_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names only; the extra keys use a different prefix, so match
	 * them through these constants.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev516441.app520548.Radio134883.PlaylistManager";
    private static final String KEY_STATUS  = "STATUS";
	public static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";

	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty;
	 * a successful load sets it and a successful expansion replaces it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The field is volatile because onDestroy reads it on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields rather than locals so a CANCEL handled on the main thread can reach the job
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio134883_PlaylistManager()
	{
		super("Radio134883_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return PACKAGE_NAME;
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio134883_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

	/**
	 * Reads the stored status, not the field, since callers hold no service instance; EXPANDING
	 * counts because the shared playlist is still being replaced.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving because an expansion ends in a save when SAVE_AFTER_EXPANDING is
	 * set.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus s)
	{
		status = s;
		persistStatus(KEY_STATUS, s);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name with no matching constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}

		return status;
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
		// A running save is left alone so its write is not marked cancelled; otherwise a pending
		// or running load is flagged for the worker thread to notice.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled in arrival order, so a SAVE queued after an EXPAND saves whatever
		// the shared playlist holds once the expansion finishes.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty name fails at once with ERROR_LOADING; when the name was
				// null, the error broadcast has no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

                Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after the load because a CANCEL can land while the file is read; a
				// cancelled load reports CANCELLED_LOADING instead of a result.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					Intent loadedBroadcastIntent = null;
					if (playlist != null)
					{
						loadedBroadcastIntent = new Intent();
	                    loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;

						loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(loadedBroadcastIntent);
					}
				}
				else
				{
					// The status extra tells receivers why nothing was loaded, such as STALE or
					// NOT_FOUND as set by loadPlaylist.
					Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;

				// Each id must name a string-array resource; 0, the default for a missing extra,
				// names none, and getStringArray then throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off even if the flag is set; a null filename
				// keeps the flag, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                Resources res = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null && (res = getResources()) != null)
				{
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.artist = playlist.artist;
						expander.album = playlist.album;
						expander.imageUrl = playlist.imageUrl;
						expander.genre = playlist.genre;

						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
                
				// Checked after expansion so a CANCEL that arrives mid-expansion beats any result,
				// and nothing is broadcast or saved.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					Intent expandedBroadcastIntent = null;
                    
					if (expandedPlaylist != null)
					{
						expandedBroadcastIntent = new Intent();
	                    expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
						// Replaced before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist already gets the expanded playlist.
						currentPlaylist = expandedPlaylist;

						expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                
						broadcastManager.sendBroadcast(expandedBroadcastIntent);
					}

					// The save runs on this worker thread before the next queued intent and
					// reports SAVED or ERROR_SAVING through its own broadcasts.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Stores the new loader in the field first so a CANCEL can flag it; returns null on cancel,
     * failure, staleness or an I/O error.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try
        {
            // now is taken before the load, so the age is measured against the start of the read.
            // With maxAge 86400000 and a file stamped 90000000 ms earlier, age exceeds maxAge and
            // the result is STALE; a future timestamp gives a negative age and is stale too.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);

            if (loader.isCancelled() || loader.hasFailed())
                return null;

            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fne)
        {
            // A missing file gets its own status so receivers can tell it apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The wrapping loader goes into the field, so a CANCEL can still flag it, while onDestroy
		// skips it as long as status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            
            // tell the world that the playlist was saved
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent loaderIntent = new Intent();
		loaderIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);

		loaderIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(loaderIntent);
	}

	/**
	 * The status extra holds the value set just before this call, which tells receivers which step
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent loaderIntent = new Intent();
		loaderIntent.setAction(BROADCAST_ERROR);
		loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);

		loaderIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			loaderIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(loaderIntent);
	}

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
     * running on the worker thread instead of waiting behind it; the intent is still passed on,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
				if (expander != null)
					expander.cancel();
		
				stopSelf();
			}
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
