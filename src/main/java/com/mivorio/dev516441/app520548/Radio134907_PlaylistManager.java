/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each status change is kept in a volatile
 * field and also written to private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it without a service instance. A loaded or expanded playlist is kept
 * in the static lastPlaylist, which SAVE and EXPAND take as input, so a LOAD or setLastPlaylist
 * must come first. CANCEL is acted on in onStartCommand on the main thread by flagging the loader
 * and expander, and onHandleIntent checks those flags after the work returns.
 */
package com.mivorio.dev516441.app520548;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio134907_PlaylistManager extends IntentService {
	/**
	 * Actions are dispatched in onHandleIntent; CANCEL is also caught earlier in onStartCommand so
	 * it acts while other work is still running.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.action.SAVE";
	
	public static final String ACTION_EXPAND = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.action.CANCEL";

	/**
	 * filename extra identifier
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME";
	
	/**
	 * Resource ids of string arrays that EXPAND passes to Resources.getStringArray; a missing
	 * extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * When true and the filename is not the empty string, EXPAND saves the expanded playlist to
	 * EXTRA_FILENAME after broadcasting it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum accepted age of a stored playlist. Zero or a negative value turns the check off, and
	 * an absent extra defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Error broadcasts always carry EXTRA_STATUS, and carry EXTRA_FILENAME and EXTRA_PLAYLIST_ID
	 * only when those are known.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app520548.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives the service instance that IntentService stops once its queue is
	 * empty, and the next started instance still sees it.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand and never reset in this instance, so later LOAD or
	 * EXPAND requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio134907_PlaylistManager() {
		super("Radio134907_PlaylistManager");
	}
	
	/**
	 * Updates the field and the "STATUS" preference together, keeping instance and static readers
	 * in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctxWr) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWr.getSharedPreferences("com.mivorio.dev516441.app520548.Radio134907.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516441.app520548.Radio134907.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after this one sees the
				// new value.
				ed.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper ctxWr) {
		return readStatus(ctxWr) == PlaylistStatus.EXPANDING;
	}

	// expanding counts as loading as well
	static boolean isLoading(ContextWrapper ctxWr) {
		PlaylistStatus current = readStatus(ctxWr);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	// expanding counts as saving as well
	static boolean isSaving(ContextWrapper ctxWr) {
		PlaylistStatus current = readStatus(ctxWr);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, so any readable stored playlist
	 * is accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio134907_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The age is the time taken before load minus loader.timestamp. With a max of 86,400,000 and a
	 * playlist stamped 100,000,000 ms earlier, the age exceeds the max, the status becomes STALE
	 * and null is returned. A negative age, meaning a stamp in the future, also counts as expired.
	 * If the loader reports cancelled or failed without throwing, null is returned and the status
	 * stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long lastPlaylistLoadTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					boolean expired = false;
					long playlistAgeMillisec = lastPlaylistLoadTime - this.loader.timestamp;
					if (maxAgeMillisec > 0)
						expired = (playlistAgeMillisec < 0) || (playlistAgeMillisec > maxAgeMillisec);
					if (!expired)
					{
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static void setLastPlaylist(Playlist plist)
	{ lastPlaylist = plist; }

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * plus an error broadcast, as does an IOException.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if ((plist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing loader means onDestroy sees the saving loader, and it leaves that loader
			// running while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(plist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.";
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast helper uses it, and onHandleIntent runs only after
		// onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, but a pending or running load, and any expansion,
		// are flagged so that onHandleIntent reports them as cancelled.
		if (this.status != PlaylistStatus.SAVING)
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null)
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		super.onDestroy();
	}
	
	
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Reads the status from the field, so callers call setStatus first to send the matching
	 * EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL takes
	 * effect right away instead of waiting in the queue. The intent still goes to super and is
	 * queued, where onHandleIntent treats CANCEL as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built without this extra, unlike buildLoadIntent which sets it to 0,
				// accept playlists up to one day old.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
				
				// Cancellation is checked after the load returns and overrides any loaded result.
				if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || (this.expander != null) && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is set before sending, so a receiver calling
						// getLastPlaylist gets this playlist.
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					//Issue Error Broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds; if it is null the request ends as
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancel is handled asynchronously in onStartCommand
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// inId is captured so error broadcasts can name the input playlist even when
				// expansion fails.
				Playlist inPl = lastPlaylist;
				if (inPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String inId = inPl.id;

				Playlist expanded = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPl.id);
				}
				else if (inPl != null)
				{
					Resources res = getResources();
					if (res != null) {
						// The expander takes the input's id, title, url, path, type and version,
						// so the expanded playlist keeps the input's identity. getStringArray
						// throws Resources.NotFoundException for an id with no array, such as the
						// default 0.
						this.expander = new Playlist.PlaylistExpander(inPl.id, inPl.title);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expander.url = inPl.url;
							this.expander.path = inPl.path;
							this.expander.type = inPl.type;
							this.expander.version = inPl.version;
							expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The cancel check comes before the null check, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if it produced a result.
				if (this.expander != null && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inId);
				}
				else if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inId);
				} 
				else
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the input playlist inPl, before lastPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(inPl);
	
					if (expanded != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing lastPlaylist makes a later SAVE or EXPAND work on the expanded
						// playlist.
						lastPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				}
			}
		}
	}
}
