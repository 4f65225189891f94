/*
 * Shows a radio playlist in a list and drives its playback through a bound AudioService, with
 * AudioCacheService used for per-track download actions. The playlist comes from
 * Radio134908_PlaylistManager, which answers with local broadcasts, or onCreate builds it directly
 * from resource arrays when the track list cannot be expanded. Playback changes come back through
 * AudioServiceReceiver broadcasts and a one-second progressRunnable, which update the title, time,
 * seek bar and play/pause buttons, but only while this screen's playlist matches the one in the
 * service. onStart binds the service and registers the receivers, and onStop saves, unbinds,
 * unregisters and drops cached view references. The per-track context menu leads to a track-info
 * dialog filled by background tasks, a permission flow for setting ringtones, sharing, and cache
 * actions.
 */
package com.mivorio.dev516441.app520548;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev516441.app520548.AudioService.PlaybackState;
import com.mivorio.dev516441.app520548.CacheItem.CacheState;
import com.mivorio.dev516441.app520548.Playlist.RepeatMode;
import com.mivorio.dev516441.app520548.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("unused")
public class Radio134908 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Lower-cases "Radio" and appends the suffix, so it returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * When non-negative, the index of the track to play automatically.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True if the first track should be played automatically.
	 */
	private boolean autoPlayPending;
	/**
	 * True while a non-configuration instance is being retained.
	 */
	private boolean retainedInstance;
	/**
	 * -1 means the accent colour has not been resolved yet; onCreate fills it from AppInfo once,
	 * and share messages pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Receives the playlist manager's local broadcasts while registered between onStart and
	 * onStop. LOADED and EXPANDED both adopt the manager's current playlist; LOADED also saves it
	 * back and refreshes the playback controls, while EXPANDED stops the refresh spinner.
	 * NOT_LOADED starts an expansion, and ERROR stops the spinner only for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced, so the test runs against the list this
				// screen showed until now: the service gets the new list only if it had none or
				// was playing the old one, and playback of another list is left alone.
				boolean updateService = false;
				if (audioService != null) {
					// If the audio service has no playlist or it matches the
					// current playlist, then update it.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
						updateService = true;
					}
				}
				// Every loaded playlist starts with repeat OFF and the shuffle mode from
				// getPlaylistMode, written to the object before it is handed to the adapter or the
				// service.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				// The manager keeps the current playlist in a static holder; when it is null the
				// broadcast changes nothing.
				Playlist currentPlaylist = Radio134908_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before updateList so the adapter already sees the current index and
					// playback state taken from the service.
					setCurrentPlaylistItem(playlist);
					updateList();
					// Sends the freshly loaded list straight back to the manager, which stores it
					// under the same JSON file name used for loading.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						// The same player type value 3 is set every time this activity hands a
						// playlist to the service.
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null) {
						// If the service is paused on this playlist, the elapsed time starts
						// blinking, the same as when the service connection first comes up.
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager found no usable saved playlist, so an expansion from the resource
				// arrays is requested; it answers later with PLAYLIST_EXPANDED or ERROR.
				loadPlaylist(); // need to create one
			} else if ("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as PLAYLIST_LOADED, but without savePlaylist, because the
				// EXPAND request already asked the manager to save after expanding, and without
				// the playback-UI refresh.
				boolean updateService = false;
				if (audioService != null) {
					// If the audio service has no playlist or it matches the
					// current playlist, then update it.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.matches(playlist)) {
						updateService = true;
					}
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio134908_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistItem(playlist);
					updateList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager has no current playlist, so the spinner never stays
				// on after an expansion reply.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
				// any other string; only ERROR_EXPANDING changes the UI, by stopping the spinner.
				String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * The playlist to show.
	 */
	private Playlist playlist;
	private CacheConnectionTask pendingPlaylistLoad;
	/**
	 * True when the resource track list can be expanded by the manager; it decides whether
	 * onCreate loads through the manager, whether onStop saves, and whether onRestart refreshes
	 * the ad. It is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * The RecyclerView to display the audio list.
	 */
	protected RecyclerView recyclerView;
	/**
	 * The RecyclerView's layout manager.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action whose expanded action view acts as the spinner; null before the menu is
	 * created or when the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner start was requested before the menu existed, so onCreateOptionsMenu can
	 * start it later; saved under "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; set in onCreate for expandable playlists
	 * and kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * onStop cancels this task and clears the reference, so a sync never outlives the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Walks the playlist in the background and makes the cache service's per-track records agree
	 * with the cache files on disk and with what the audio service is playing. The radio field
	 * must be set before execute, because doInBackground reads it without a null check. The result
	 * says whether any record changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		Radio134908 radio;
		/** {@inheritDoc} */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Becomes true whenever a cache flag or state is written, so an unchanged pass causes
			// no redraw.
			boolean recyclerNeedsUpdate = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cacheOnDeckEnabled = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					// currentPlaying tells whether the service is playing this list; when it is
					// not, AudioItem.empty() stands in for the current item so no row counts as
					// current.
					boolean currentPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
					AudioItem currentItem = currentPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					// The loop checks isCancelled on each step, so the cancel from onStop stops it
					// between items instead of after the whole list.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) { // shouldn't be null unless list is changing
							String itemFrom = audioItem.uri;
							boolean trackIsCurrent = audioItem.isSameAs(currentItem);
							if (radio.audioCacheService.isTracked(itemFrom)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(itemFrom);
								// A track flagged as cached whose file is gone, or whose flag is
								// set while caching is disabled, loses the flag. For example,
								// cacheEnabled true but cacheFileExists false clears the flag and
								// marks the list for redraw.
								if (cacheItem.cached) {
									boolean doMarkCached = cacheEnabled && radio.cacheFileExists(cacheItem.fileName);
									if (!doMarkCached) {
										radio.audioCacheService.setItemFlag(itemFrom, false);
										recyclerNeedsUpdate = true;	// item flag changed
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean doMarkCached = cacheEnabled && radio.cacheFileExists(cacheItem.fileName);
									if (doMarkCached) {
										radio.audioCacheService.setItemFlag(itemFrom, true);
									} else {
										radio.audioCacheService.setItemState(itemFrom, CacheState.NONE);
									}
									recyclerNeedsUpdate = true;
								}
								// With auto-download on, a QUEUED track is handed to
								// queueDownload, but only if it is downloadable and not a live
								// stream.
								CacheState currentCacheState = cacheItem.state;
								if (cacheOnDeckEnabled && (currentCacheState == CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
										radio.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if (((currentCacheState == CacheState.PLAYING)
										|| (currentCacheState == CacheState.STREAMING))
										&& ((!currentPlaying) || (!trackIsCurrent))) {
									radio.audioCacheService.setItemState(itemFrom, CacheState.STOPPED);
									recyclerNeedsUpdate = true;
								}
							}
							// The current track's state then mirrors the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused; a stopped service
							// leaves the state as it is.
							if (currentPlaying && trackIsCurrent) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemState(itemFrom, CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemState(itemFrom, CacheState.PLAYING);
									}
									recyclerNeedsUpdate = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemState(itemFrom, CacheState.PAUSED);
									recyclerNeedsUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file and flag checks run; each
					// continue skips a track needing no change, so recyclerNeedsUpdate is set only
					// after a write.
					int count = radio.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							String itemFrom = audioItem.uri;
							if (radio.audioCacheService.isTracked(itemFrom)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(itemFrom);
								if (cacheItem.cached) {
									if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemFlag(itemFrom, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(itemFrom, true);
									} else {
										radio.audioCacheService.setItemState(itemFrom, CacheState.NONE);
									}
								}
								recyclerNeedsUpdate = true;
							}
						}
					}
				}
			}
			return recyclerNeedsUpdate;
		}
		/** {@inheritDoc} */
		@Override
		protected void onCancelled() {
		}
		/** {@inheritDoc} */
		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task's result is ignored; otherwise the whole adapter is notified, since
			// the pass does not record which rows changed.
			if (!isCancelled()) {
				boolean updateRecycler = result;
				if (updateRecycler) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter recyclerViewAdapter = radio.recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	/**
	 * The current status message.
	 */
	private String statusText;
	/**
	 * The display rotation when the activity was created.
	 */
	private int rotation = -1;
	/**
	 * The current track title view.
	 */
	private TextView trackTitleView;
	/**
	 * The seekbar for the current track.
	 */
	private SeekBar seekBar;
	/**
	 * The current time view.
	 */
	private TextView currentTimeView;
	/**
	 * The play button.
	 */
	private ImageButton playButton;
	/**
	 * The pause button.
	 */
	private ImageButton pauseButton;
	/**
	 * The stop button.
	 */
	private ImageButton stopButton;
	/**
	 * The pending permission request ID.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * The track position for the pending permission request.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Indicates the current player mode.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * For showing messages.
	 */
	private Toast toast = null;
	/**
	 * Default color to use.
	 */
	private int defaultColor = 0xDFFFFFFF;
	/**
	 * Color that can be displayed over the default color with reasonable contrast.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	/**
	 * Set when the binding connects and cleared in onDestroy; binding is asynchronous, so almost
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with the local broadcast manager, which lets onStart skip
	 * a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheServiceConnection connects; while null, download and delete actions go to the
	 * cache service as intents instead.
	 */
	private AudioCacheService audioCacheService;
	/** 
	 *  True between
	 *  {@link #bindService(Intent, ServiceConnection, int)} and
	 *  {@link #unbindService(ServiceConnection)}.
	 */
	private boolean serviceBound = false;
	/**
	 * True between requesting binding to the service and getting the 
	 * service connection callback.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * Obtained in onCreate; every receiver here is registered through it, so only broadcasts sent
	 * inside this app's process arrive.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These flags decide which context-menu entries are added and whether a selected entry is
	 * acted on; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls the toolbar share action: when false, onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** 
	 * The toolbar color for the music controls.
	 */
	private int toolbarColor;
	/**
	 * Flipped on every blinker tick; the current value decides whether the next tick shows or
	 * hides the time.
	 */
	private boolean progressVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * These values serve as runtime-permission request codes and as pendingPermissionRequest
	 * values, and each maps to one RingtoneManager type in requestRingtonePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int PHONE_PERMISSION = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int ALARM_SOUND_PERMISSION = 3;
	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;
	/**
	 * Info returned from the track info task.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info is being fetched; kept in instance state as "GettingTrackInfo" and
	 * cleared when the info is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and applied again in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog is open; its OK button and cancel clear it, and onCreate
	 * uses it to pass a zero max age when loading.
	 */
	boolean showingTrackInfo;
	/**
	 * URI for which hasNewTrackInfo answers false, so no new metadata fetch is started for it;
	 * volatile so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once in onCreateDialog and filled on each onPrepareDialog call.
	 */
	private View trackInfoView;
	/**
	 * On connect it fetches the service from the binder, refreshes the controls, reconciles this
	 * screen's playlist with the service's, and then runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// The binder holds the service through serviceRef, so get() can return null; the null
			// checks below cover that.
			ServiceBinder service = (ServiceBinder) iservice;
			audioService = (AudioService) service.serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// If the service has no list, or an empty one, it gets this one; if it has a matching
			// list, this screen switches to the service's object so both share one instance and
			// the adapter shows it.
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
						// No list in the service, so assign this one to both.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else {
						// There is a playlist in the service.
						if (playlist.matches(audioServicePlaylist)) {
							// Update this object with the object in the service.
							playlist = audioServicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					}
					// An explicit track index from the launching intent wins over the play-first
					// flag. Either plays only when the service is stopped, or paused on a
					// different list, so a session already on this list is not restarted; both
					// flags are then cleared.
					boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && (!playingCurrentList))) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (audioService.isStopped() || (audioService.isPaused() && (!playingCurrentList))) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			ServiceBinder service = (ServiceBinder) iservice;
			audioCacheService = (AudioCacheService) service.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio134908_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Dropping pendingPlaylistLoad here means no queued load is kept for a cache service
			// that is gone.
			cacheServiceBound = false;
			pendingPlaylistLoad = null;
		}
	};
	/**
	 * Every broadcast is ignored unless this screen's playlist matches the service's, so playback
	 * of another list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue  = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
				// The broadcast must carry a STATE extra naming a PlaybackState constant, because
				// valueOf throws for a missing or unknown name.
				PlaybackState state = PlaybackState.valueOf(stateValue);
				switch (state) {
					// Preparing: the title is taken from the service, the pause button shows,
					// blinking stops with the time left visible, and position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
				        break;
					case Playing: {
						// Playing: syncPlaybackUi restarts the one-second progress polling, and
						// blinking stops with the time left visible.
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
				        break; }
					case Stopped:
						// The seek bar is looked up again because onStop clears the reference.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked unless it currently holds the no-track text; for
						// example a leftover track name becomes "", while the no-track text stays.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
				        break;						
					case Paused:
						// Paused: the play button shows and the elapsed time starts blinking until
						// the next state change stops it.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
				        break;
					default:
				        break;
				}
				// recyclerView is set in onCreate, so the adapter can be reached here; each state
				// change redraws every row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// This is needed to update icons (e.g. pause to play).
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
				String stringPosition;
				if (seekBar != null) {
					// SEEK_POSITION holds the position TimeFormatter formats; a missing extra
					// counts as 0 and shows as the zero time. The seek bar moves only if it is
					// present.
					int pos  = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					stringPosition = TimeFormatter.format(pos);
					setTimeText(stringPosition);
				} else {
					int pos  = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
					stringPosition = TimeFormatter.format(pos);
					setTimeText(stringPosition);
				}
			} else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the no-track string. Otherwise, while the service is
				// stopped and the title shows anything but the no-track string, the incoming text
				// is replaced by "", so a stopped player does not bring back a stale track name.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					// Don't change it from an error message.
					if (audioService != null) {
						if (audioService.getState() == PlaybackState.Stopped) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
				if (error != null) {
					// Show only the error, without updating anything else.
					setTrackTitle(error);
				}
			}
		}
	}
	/**
	 * Registered for the ringtone service's two result broadcasts; neither changes anything on
	 * this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * The Handler that blinks the time view.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time and then flips progressVisible. Because a stop can
			// come after a hiding tick, every caller that stops the blinker sets the view VISIBLE
			// itself.
			if (currentTimeView != null) {
				if (progressVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});
	/**
	 * Periodically updates the progress of the current track.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the service position once a second and reposts itself only while the service
			// is playing, so polling ends on pause or stop without explicit removal. A position of
			// -1 is passed to the seek bar and shows as 0:00. It is posted on either the seek bar
			// or the time view, and onStop removes it from both.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise it
		// checks for a file at the path the cache service builds from the name.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	private void setTimeText(String text) {
		// The view is looked up lazily because onStop clears some references; if the layout has no
		// such view the call does nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTrackTitle(String title) {
		// statusText is recorded even when no view exists, so saved state and the Stopped handling
		// still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void showToast(String message) {
		// One Toast is reused, so a quick series of messages replaces the shown text instead of
		// queuing toasts; null or empty messages are ignored.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		// Writes the mode to this screen's playlist and to the service's, which may be the same
		// object, and stores it under "PLAYLIST_MODE"; commit writes synchronously.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service is told through setRepeatMode rather than by setting a field, this screen's
		// playlist gets the mode directly, and the choice is stored under "REPEAT_MODE".
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	private void savePlaylist() {
		// Send the playlist to the playlist manager service.
		Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.action.SAVE", null, this, Radio134908_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134908_playlist.json");
		Radio134908_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	private void loadPlaylist() {
		// Builds a playlist shell with folder, source, shuffle, repeat OFF and the class name as
		// id, stores it as the manager's current playlist, and sends the four resource array ids
		// so the manager expands it and saves it afterwards. The spinner started here stops on
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Radio134908_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio134908/radio_playlist_27";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getPlaylistMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		// The same id is set on the playlist built in onCreate's non-expandable path.
		playlistExpander.id = this.getClass().getName();
		Playlist playlist = playlistExpander.build();
		Radio134908_PlaylistManager.setCurrentPlaylist(playlist);
		serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio134908_track_files);
		serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio134908_track_titles);
		serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio134908_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio134908_track_types);
		serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134908_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshSpinner();
	}
	private void updateList() {
		// Creates the adapter on first use, passing this activity as context, click listener and
		// context-menu listener, and later only swaps its playlist. It then restores the saved
		// scroll position and runs pending auto-play by the same rule as onServiceConnected.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134908));
		} else {
			// Tell the adapter to show the new data, which might be identical to the old data.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null) {
			if (audioService != null) {
				// Trace: with autoPlayTrack 3 and a stopped service, track 3 plays, then
				// autoPlayTrack becomes -1 and autoPlayPending false. With neither set, the method
				// returns with nothing else to do.
				if (autoPlayTrack >= 0) {
					boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (!playingCurrentList))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (!playingCurrentList))) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}
	private ShuffleMode getPlaylistMode() {
		// Supplies the shuffle mode for playlists built or loaded here, and the fallback when the
		// shuffle indicator is tapped without a playlist.
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Updates the playback controls from the audio service's state.
	 */
	private void syncPlaybackUi() {
		// Without a service there is nothing to read, and nothing happens unless the service is on
		// this playlist.
		if (audioService == null) {
			return;
		}
		if (isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is fetched only when the view reference was cleared, by onStop or
				// playTrack, so a title already on screen, such as an error, is not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));						
				} else {
					setTimeText("0:00");						
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps at most one polling loop on this view,
						// even when syncPlaybackUi runs several times.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * Sets the play and pause buttons' visibility.
	 * 
	 * @param playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// When the service is not on this playlist, the play button always shows; the play and
		// pause buttons always get opposite visibility.
		if (isPlayingCurrentPlaylist()) {
			if (!playing) {
				playing = false;
			}
		} else {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private void startRefreshSpinner() {
		// Expanding the refresh item's action view shows the spinner; without the menu item,
		// progressRunning records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			// Start the spinner once the menu item exists.
			progressRunning = true;
		}
	}
	private void stopRefreshSpinner() {
		// Always clears progressRunning, so a spinner stopped before the menu exists is not
		// started later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}
	private void playTrack(int position) {
		// Moves this playlist's current index even when the service step below is skipped.
		// Playback needs an adapter item at the position and a service; the whole list is handed
		// over and the play action carries TRACK_INDEX. trackTitleView is cleared so the next sync
		// reloads the title, and if the service is not bound it binds and returns, leaving the UI
		// update to the connection callback.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (((adapter != null) ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}
	/**
	 * Plays the clicked track.
	 */
	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored, so no play request is sent for them.
		if (position < 0) {
			return; // can't play an invalid track
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Fills the context menu for the track at the given position.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid index; each carries the track position as its item id
		// and the action as its group id: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound,
		// 4 share.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The item ID holds the track position.
		int position = aItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(aItem);
		}
		switch (aItem.getGroupId()) {
			case 6:
				// Only records the track and opens the progress dialog; onPrepareDialog starts the
				// actual fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					// From API 23 on, the system write-settings permission is needed first;
					// without it the user is sent to the settings screen, and onActivityResult
					// continues with the storage permission.
					if (canWriteSettings()) {
						requestRingtonePermission(PHONE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(PHONE_PERMISSION, position);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_SOUND_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION, position);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_SOUND_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					AudioItem item = null;
					Intent intent = null;
					if (playlist != null) {
						item = playlist.getItem(position);
						if (item != null) {
							// The message comes from buildNowPlayingText, falling back to the app
							// name when it is empty, and is sent as a plain-text ACTION_SEND.
							String message = buildNowPlayingText(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
	    	case 11: {
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			// Download then play: only downloadable, non-live tracks qualify. The play
		    			// intent names the track, player type, playlist id, manager prefix and
		    			// title, and carries a PendingIntent that reloads the playlist from its
		    			// JSON file.
		    			if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
		    				// A fresh request code keeps this PendingIntent from matching, and so
		    				// reusing, any other PendingIntent built for the same service.
		    				int requestCode = RequestCodes.next();
		    				Playlist playlistRef = playlist;
		    				String title = audioItem.title;
		    				Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
		    				intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
		    				intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
		    				if (playlistRef != null) {
			    				intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", playlistRef.id);
		    				}
		    				intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134908_PlaylistManager.getActionPrefix());
		    				if ((title != null) && (!title.isEmpty())) {
			    				intent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
		    				}
			    			Intent loadPlaylistIntent = Radio134908_PlaylistManager.createLoadIntent(this, "Radio134908_playlist.json");
			    			intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
		    				PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
		    				if (playIntent != null) {
		    					// A bound cache service starts the download directly; otherwise a
		    					// DOWNLOAD intent with AUTOPLAY true hands the play PendingIntent
		    					// to the cache service.
		    					if (audioCacheService != null) {
		    						audioCacheService.download(audioItem.uri, false, true, playIntent);
		    					} else {
		    						intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    		    			intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
			    		    			intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
			    		    			intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", playIntent);
			    		    			startService(intent);
		    					}
		    					getEventName();
		    					getActivityTitleForAnalytics();
		    				} else {
		    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    				}
		    			}
		    		}
	    		}
	    		break;
	    	}
	    	case 12: {
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			// Queues a download with no autoplay, through the bound cache service or a
		    			// DOWNLOAD intent with AUTOPLAY false.
		    			if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
		    				if (audioCacheService != null) {
			    				audioCacheService.queueDownload(audioItem.uri);
		    				} else {
		    					Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    				intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
			    				intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
			    				startService(intent);
		    				}
		    			}
		    		}
	    		}
	    		break;
	    	}
	    	case 13:
	    		// Cancelling needs the bound cache service; without it nothing happens.
	    		if ((playlist != null) && (audioCacheService != null)) {
	    			AudioItem audioItem = playlist.getItem(position);
	    			if (audioItem != null) {
	    				audioCacheService.cancelDownload(audioItem.uri);
	    			}
	    		}
	    		break;
	    	case 14:
	    	case 15:
	    		playTrack(position);
	    		getEventName();
	    		getActivityTitleForAnalytics();
	    		break;
	    	case 16: { // pause
	    		// Pause is sent only when the service is on this list and the chosen row is its
	    		// current track, so pausing another row cannot pause the playing one.
	    		if ((audioService == null) || (playlist == null)) {
	    			break;
	    		}
	    		boolean matches = playlist.matches(audioService.getPlaylist());
	    		if (matches) {
	    			matches = (playlist != null) && (playlist.isCurrentIndex(position));
	    			if (matches) {
	    				audioService.playerType = 3;
	    				audioService.setAutoStart(false);
	    	    		Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    	    		startService(serviceIntent);
	    			}
	    		}
	    		break; }
	    	case 17: {	// stop
	    		// Stop uses the same rule as pause: the service must be on this list and the row
	    		// must be its current track.
	    		if ((audioService == null) || (playlist == null)) {
	    			break;
	    		}
	    		boolean matches = playlist.matches(audioService.getPlaylist());
	    		if (matches) {
	    			matches = (playlist != null) && (playlist.isCurrentIndex(position));
	    			if (matches) {
	    				audioService.playerType = 3;
	    				audioService.setAutoStart(false);
	    	    		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    	    		startService(serviceIntent);
	    			}
	    		}
	    		break; }
	    	case 18: {
	    		if ((audioService == null) || (playlist == null)) {
	    			break;
	    		}
	    		// Resets playback progress for the row. If it is the current track of this list,
	    		// the service position is reset as well; in every case the cache service records
	    		// progress 0 when it is bound. The list is redrawn only when something was reset.
	    		boolean removed = false;
	    		boolean matches = playlist.matches(audioService.getPlaylist());
	    		if (matches) {
	    			matches = playlist.isCurrentIndex(position);
	    			if (matches) {
	    				audioService.playerType = 3;
	    				audioService.setAutoStart(false);
	    				audioService.resetPosition();
	    				if (audioCacheService != null) {
	    					String from = playlist.getUri(position);
	    					audioCacheService.setItemProgress(from, 0);
	    				}
	    				removed = true;
	    			} else {
	    				if (audioCacheService != null) {
	    					String from = playlist.getUri(position);
	    					audioCacheService.setItemProgress(from, 0);
	    					removed = true;
	    				}
	    			}
	    		} else {
	    			if (audioCacheService != null) {
	    				String from = playlist.getUri(position);
	    				audioCacheService.setItemProgress(from, 0);
	    				removed = true;
	    			}
	    		}
	    		if (removed) {
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
	    		}
	    		break; }
	    	case 19: {
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			// Deletes the track's cached file through the bound cache service, or with
		    			// a DELETE intent when it is not bound.
		    			if (audioCacheService != null) {
		    				audioCacheService.deleteCachedFile(audioItem.uri);
		    			} else {
		    				Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
			    			startService(intent);
		    			}
		    		}
	    		}
	    		break;
	    	}
			default:
				return super.onContextItemSelected(aItem);
		}
		return true;
	}
	private void requestRingtonePermission(int type, int position) {
		// Records the pending action and track position first, since the permission answer arrives
		// later in onRequestPermissionsResult. A granted storage permission sets the sound at once
		// and clears the pending pair; otherwise a rationale dialog may come before the request,
		// which uses the type as its request code.
		pendingPermissionRequest = type;
		pendingPermissionType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads pendingPermissionRequest when OK is tapped, so the
										// request code is the action recorded when the dialog
										// opened.
										ActivityCompat.requestPermissions(Radio134908.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
	        } else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Types other than the three permission constants match no case, and the pending pair
			// is cleared either way.
			switch (type) {
				case PHONE_PERMISSION: {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_SOUND_PERMISSION: {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_SOUND_PERMISSION: {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}
	private void requestWriteSettingsPermission(final int type, final int position) {
		// Records the pending pair and asks the user; OK opens the system write-settings screen
		// for this app's package with request code 50, and onActivityResult checks the outcome.
		// Negative, other buttons and cancel clear the pending pair.
		pendingPermissionRequest = type;
		pendingPermissionType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent(android.provider.Settings
											.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
									startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}
	private void setAsRingtone(int position, int ringtoneType) {
			// Requires mounted external storage, a playlist and a valid index. Live streams are
			// refused, and so is a ringtone on a device without telephony. Otherwise the item,
			// folder and type go to SetRingtoneService, which reports back through broadcasts.
			boolean stored = isExternalStorageMounted();
			if (stored) {
				if (playlist != null) {
					AudioItem item = null;
					if (playlist.isValidIndex(position)) {
						item = playlist.getItem(position);
					}
					if (item != null) {
						if (item.type.isLiveStream()) {
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
									getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						} else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			}
	}
	private String getRingtoneTypeName(int type) {
		String name = "";
		// Only the three RingtoneManager types have names; any other value throws, so callers must
		// pass one of them.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}
	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install time, so the check is treated as
		// passed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	/**
	 * Shows the track info dialog for the given item on the UI thread.
	 * @param audioItem
	 * @param trackMetadata
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		// The task and pending item are cleared at once; the dialog work is posted to the handler
		// because dismissing and showing dialogs must happen on the UI thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG); // yes, it needs to happen on the UI thread
					String shoutcastStatus;
					String title;
					// A null or empty metadata object means no stream status section. Otherwise
					// the song title is added after two line separators, so "Station" and "Song"
					// become "Station", a blank line, then "Song".
					if ((trackMetadata == null) || (trackMetadata == TrackMetadata.empty())) {
						shoutcastStatus = ""; // not shout-cast
						title = audioItem.title;
					} else {
						String nl = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							title = audioItem.title + nl + nl + trackMetadata.getSongTitle();
						} else {
							title = audioItem.title;
						}
						// Five status lines: online when status is non-zero, current and unique
						// listeners, peak listeners, maximum listeners, then bitrate.
						shoutcastStatus = 
							getString(trackMetadata.status != 0 ? 
									R.string.metadata_status_online
									: R.string.metadata_status_offline)
							+ nl 
							+ getString(R.string.metadata_current_listeners,
									trackMetadata.currentListeners, trackMetadata.uniqueListeners) 
							+ nl 
							+ getString(R.string.metadata_peak_listeners,
									trackMetadata.peakListeners) 
							+ nl 
							+ getString(R.string.metadata_max_listeners,
									trackMetadata.maxListeners) 
							+ nl 
							+ getString(R.string.metadata_bitrate,
									trackMetadata.bitrate)
							;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastStatus;
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewTrackInfo(audioItem.uri);
				}
			});
		}
	}
	private boolean hasNewTrackInfo(String url) {
		// False for a null URL or the URL stored in lastBadHtml, and true for any other URL, which
		// lets a metadata fetch start.
		if (url == null) {
			return false;
		}
		if (!url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio134908_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 leaves the inflated controls with the id from their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		Intent intent = null;
		// The local flag is also set when a fetch was still in progress, which feeds the max-age
		// choice below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack picks a track to play once the service connects; play-first applies
			// only to a fresh start that did not come from a notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && (!fromNotification) ? true : false;
		// A load already in progress, for example across a configuration change, is not started
		// again; in that case only the refresh flag is set on a fresh start and the spinner
		// resumes if an expansion is running.
		if (!Radio134908_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio134908_track_types,
					R.array.Radio134908_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; while track info is shown or being fetched, 0 is passed
				// as the maximum age instead.
				long maxPlaylistAge = 0;
				if ((!this.showingTrackInfo) && (!showingTrackInfo)) {
					// Don't reload the playlist when showing track info.
					maxPlaylistAge = 86400000L;
				}
				Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.action.LOAD", 
						null, this, Radio134908_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", 
						"Radio134908_playlist.json");
				serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
				startService(serviceIntent);
				// Saving happens when we have a new playlist.
			} else {
				// Resource-only lists are built in place with the same settings loadPlaylist uses
				// and shown at once, without going through the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio134908/radio_playlist_27"; 
				playlistExpander = playlistExpander.fromResources(
						this, 
						R.array.Radio134908_track_files,
						R.array.Radio134908_track_titles, 
						R.array.Radio134908_track_descriptions, 
						R.array.Radio134908_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = this.getPlaylistMode();
				playlistExpander.repeatMode = RepeatMode.OFF;
				playlistExpander.id = this.getClass().getName();
				playlist = playlistExpander.build();
				updateList();
				// Does not save when not expanding.
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio134908_track_types,
						R.array.Radio134908_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio134908_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ll);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take its colour from the toolbar theme.
		applyToolbarColor(-1);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// serviceBinding stops a second bind while one is still pending; binding sends the START
		// action with player type 3.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, matching the
		// unregister-and-clear steps in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app520548.Radio134908.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Catches up on playback that changed while the screen was stopped.
		syncPlaybackUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is already saving, so two saves of the same file do not
		// overlap.
		if (playlistExpandable && !Radio134908_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both binding flags are reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The polling runnable may be posted on either view, so it is removed from both.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		// Clearing these references makes the setters look the views up again, and makes
		// syncPlaybackUi reload the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saves the list scroll position and current track each time the activity pauses.
		saveListPosition();
		retainedInstance = false;
	}
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept through a configuration change; onPause clears it
		// again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onToolbarSwatchReady(int currentTintColor, int defaultColor) {
		// -1 means no tint colour; otherwise the music controls get it as background before the
		// control colours are set.
		if (currentTintColor != -1) {
			this.toolbarColor = currentTintColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(defaultColor);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio134908_activity_title);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isParentReachable() {
	    return activityHelper.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ll);
	}
	private void applyToolbarColor(int defaultColor) {
		// -1 means take the toolbar theme's text colour; if the theme attribute does not resolve,
		// the previous default (0xDFFFFFFF at first) stays. toolbarTint starts as that colour and
		// becomes the theme's secondary colour when possible.
		if (defaultColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.defaultColor = defaultColor;
			}
		} else {
			this.defaultColor = defaultColor;
		}
		this.toolbarTint = this.defaultColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.defaultColor);
		}
		// Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
		// their colour; the title and time texts get the same colour.
		ImageView swatch1 = (ImageView) findViewById(R.id.play);
		if (swatch1 != null) {
			swatch1.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView swatch2 = (ImageView) findViewById(R.id.pause);
		if (swatch2 != null) {
			swatch2.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView swatch3 = (TextView) findViewById(R.id.track_title);
		if (swatch3 != null) {
			swatch3.setTextColor(this.defaultColor);
		}
		TextView swatch4 = (TextView) findViewById(R.id.time_current);
		if (swatch4 != null) {
			swatch4.setTextColor(this.defaultColor);
		}
		ImageView swatch5 = (ImageView) findViewById(R.id.stop);
		if (swatch5 != null) {
			swatch5.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}
	@Override
	protected void onUserLeaveHint() { 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is always shown as an action with its icon, or removed when sharing from
		// the toolbar is off.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; shuffle choices apply even without one.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh: {
				// The scroll position is saved first, since the expanded list is shown later
				// through updateList, which restores it.
				saveListPosition();
				loadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break; }
			case R.id.stop: {
	    		if (audioService != null) {
		    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		startService(intent);
	    		}
				handled = true;
				break; }
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share: {
				String tweetText = "";
				String trackText = "";
				String uri = "";
				// With a service track, the text is the listening string around the now-playing
				// text plus the URI for remote items; otherwise it comes from the playlist's
				// current item; an empty result falls back to the app name.
				if ((audioService != null) && (audioService.hasTrack())) {
					trackText = audioService.getNowPlayingText();
					if ((trackText != null) && (trackText.length() > 0)
							&& (!trackText.equals(getString(R.string.no_track)))) {
						tweetText = getString(R.string.listening_to, trackText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							uri = audioItem.uri;
							if (tweetText.length() > 0) {
								tweetText = tweetText + " ";
							}
							tweetText = tweetText + uri;
						}
					}
				} else {
					if (playlist != null) {
						int current = playlist.getCurrentIndex();
						if (current != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							tweetText = buildNowPlayingText(audioItem);
						}
					}
				}	
				if (tweetText.length() == 0) {
					tweetText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, tweetText);
				startActivity(intent);
				handled = true;
				break; }
			default:
				handled = false;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		ScrollView scrollView;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Nothing is filled if the dialog was closed or its view was never inflated.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView == null) {
					break;
				}
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section heading, line and text is shown only when its value is non-empty
				// and hidden otherwise, so a reused dialog drops sections left from an earlier
				// track.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out, and
						// restores the offset saved with the activity.
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollView2 = scrollView;
							scrollView2.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case PROGRESS_DIALOG:
				final AudioItem audioItem = pendingTrackItem;
				// A missing pending item shows the failure runnable instead of fetching.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Radio134908TrackInfoFailure(this));
					}
				} else {
					if (audioItem.type.isLiveStream()) {
						// Live streams get a metadata fetch unless their URI is the one stored in
						// lastBadHtml, in which case empty metadata is shown at once.
						if (hasNewTrackInfo(audioItem.uri)) {
							pendingTrackItem = audioItem;
							Radio134908MetadataListener metadataCallback = new Radio134908MetadataListener(this, audioItem);
							MetadataTask metadataTask = new MetadataTask(metadataCallback);
							trackInfoTask = metadataTask;
							metadataTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						Radio134908TrackInfoListener completion = new Radio134908TrackInfoListener(this, audioItem);
						if (audioItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(completion);
							trackInfoTask = assetTask;
							try {
								String trackPath = audioItem.uri;
								// Asset tracks are opened inside the playlist folder:
								// "Radio134908/radio_playlist_27" and "track.mp3" open
								// "Radio134908/radio_playlist_27/track.mp3"; an empty folder
								// leaves the URI as it is.
								String playlistPath = (playlist != null) ? playlist.folder : "Radio134908/radio_playlist_27";
								if ((playlistPath != null) && (!"".equals(playlistPath))) {
									trackPath = playlistPath + "/" + trackPath; 
								}
								AssetFileDescriptor fd = getAssets().openFd(trackPath);
								assetTask.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio134908TrackInfoWithoutTags(this, audioItem));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(completion);
							trackInfoTask = streamTask;
							streamTask.execute(audioItem.uri);
						}
					}
				}
				break;
				default:
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The view is kept in a field because onPrepareDialog fills it each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops the task and removes the dialog, so the next
				// request creates a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 comes back from the write-settings screen; if access was granted and
			// both pending values are set, the storage-permission step continues, otherwise the
			// pending pair is cleared.
			case 50:
				if (canWriteSettings()) {
					// Can write to settings, so do what the original
					// request wanted.
					if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				// Hands this playlist to the service and plays its current index, or index 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
		    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
		    		startService(intent);
		    		getEventName();
		    		getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause: {
				if (audioService != null) {
		    		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    		startService(intent);
				}
				break; }
			case R.id.stop: {
	    		if (audioService != null) {
		    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		startService(intent);
	    		}
				break; }
			case R.id.prev:
				// When the service is on this list it changes track; otherwise only this
				// playlist's position moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
		    		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    		startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();	// to show the new history
					}
				} else {
					Toast.makeText(Radio134908.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
		    		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    		startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();	// to show the new history
					}
				} else {
					Toast.makeText(Radio134908.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between sequential and shuffle, reading the current mode from the
				// playlist or from getPlaylistMode when there is none.
				if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); 
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist or mode as OFF.
				RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
		        }
		        
		        break;
			default:
		}
	}
	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (artist, album, year)" with only the parts present, for example "Song
		// (Artist, 1999)" when the album is blank; remote items append their URI. Without a title
		// the URI alone is used, and the result is always wrapped in the listening format string.
		String trackText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String nowPlayingText = "";
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String contributors = audioItem.artist;
				String albumTitle = audioItem.album;
				String date = audioItem.year;
				hasArtist = (contributors != null) && (contributors.length() > 0);
				hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
				hasYear = (date != null) && (date.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + contributors;
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + albumTitle;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + date;
						}
					} else {
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + albumTitle;
							if (hasYear) {
								nowPlayingText = nowPlayingText + ", " + date;
							}
						} else {
							if (hasYear) {
								nowPlayingText = nowPlayingText + date;
							}
						}
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = title;
				}
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
				trackText = nowPlayingText;
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					trackText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
	    // A grant sets the sound type for the stored track position; an empty result array means
	    // the request was cancelled. The pending pair is cleared whatever the outcome.
	    switch (requestCode) {
	        case PHONE_PERMISSION: {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] ==
	                    PackageManager.PERMISSION_GRANTED)) {
        			setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case NOTIFICATION_SOUND_PERMISSION: {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] ==
	                    PackageManager.PERMISSION_GRANTED)) {
        			setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case ALARM_SOUND_PERMISSION: {
	            // If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] ==
	                    PackageManager.PERMISSION_GRANTED)) {
        			setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	    pendingPermissionRequest = -1;
	    pendingPermissionType = -1;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones onCreate reads; the scroll offset is taken from the live
		// dialog view only while it is showing.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// All state is read back in onCreate.
		super.onRestoreInstanceState(savedInstanceState);
		/*
		 * State is restored in onCreate.
		 */
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	private SharedPreferences getPrefs() {
		// Shared audio preferences for shuffle and repeat; getPreferences, used for the list
		// position, is a separate file private to this activity.
		return this.getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
	}
	private void restoreScrollPosition() {
		// Scrolls back to the first fully visible row saved by saveListPosition, or to row 0 if
		// nothing was saved.
		int topIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
	}
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// -1 means no row is fully visible, so 0 is stored; the playlist's playback state and
		// current index are saved next to it.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition(); 
		if (position == -1) {
			position = 0; // no items displayed
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", position);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}
	private static boolean isExternalStorageMounted() {
		// True only when external storage is mounted for reading and writing.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	private boolean hasTelephony() {
    	// A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
    	// false.
    	TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
            	return false;
            }
        }
        return true;
	}
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// a cancel goes to the separate listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	private boolean isPlayingCurrentPlaylist() {
		// The test nearly every playback handler uses before touching the controls.
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}
	/**
	 * Syncs the given playlist's current track and state with the audio service
	 * and hands the playlist to the service.
	 */
	private void setCurrentPlaylistItem(Playlist playlist) {
		// If the service already holds this very object, only the playback state is copied. For a
		// different but matching list, the service's current index is used if it points at the
		// service's current item; otherwise that item is looked up in the new list, first as an
		// item and then by URI, and a valid index becomes current. A non-matching service list
		// causes an immediate return, so the service keeps its list. Otherwise the list is handed
		// to the service, or straight away when the service has none.
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals((Object) this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}
}
