/*
 * Shows a radio playlist in a RecyclerView and lets the user play its tracks through a bound
 * AudioService. It also offers per-track actions from a context menu: track info, ringtone,
 * notification or alarm sound, share, download, delete, pause, stop and reset. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by
 * Radio134890_PlaylistManager, which answers through local broadcasts. Playback state reaches the
 * screen through the service connection, AudioServiceReceiver broadcasts and a once-per-second
 * progress runnable. The activity, the service and the manager share the playlist object, and the
 * service connection and the receivers hold references to this activity's views. onCreate builds
 * or requests the playlist, onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters, so these steps must stay in that lifecycle order.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter as both the row click listener and the
 * context-menu listener, so row taps arrive in onTrackClick and long-press menus are built in
 * onCreateTrackContextMenu.
 */
public class Radio134890 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private static boolean enabled = true;
	/**
	 * -1 means the accent colour has not been resolved yet; onCreate fills it in, and it is passed
	 * to AppInfo.getAppName when building share text.
	 */
	int themeColor = -1;

	/**
	 * Holds the menu id (1, 2 or 3) of a ringtone, notification or alarm request that is waiting
	 * for a permission; -1 means none is waiting.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the track chosen for that waiting request. Both pending
	 * fields are reset to -1 once the request completes, is refused or is cancelled.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * These ids serve as context-menu group ids, and the menu item id carries the track position.
	 * Ids 1 to 3 are also used as permission request codes, which lets onRequestPermissionsResult
	 * tell ringtone, notification and alarm apart.
	 */
	private static final int MENU_CTX_ID_RINGTONE = 1;
	private static final int MENU_CTX_ID_NOTIFICATION = 2;
	private static final int MENU_CTX_ID_ALARM = 3;
	private static final int MENU_CTX_ID_SHARE = 4;
	private static final int MENU_CTX_ID_DOWNLOAD = 11;
	private static final int MENU_CTX_ID_DOWNLOAD_ALL = 12;
	private static final int MENU_CTX_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CTX_ID_PLAY = 14;
	private static final int MENU_CTX_ID_PLAY_CACHE = 15;
	private static final int MENU_CTX_ID_PAUSE = 16;
	private static final int MENU_CTX_ID_STOP = 17;
	private static final int MENU_CTX_ID_RESET = 18;
	private static final int MENU_CTX_ID_DELETE = 19;
	private static final int MENU_CTX_ID_TRACK_INFO = 6;

	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_LOOKUP_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist this screen shows. After binding or a manager broadcast it may be the same
	 * object the service holds, so index changes made here can be seen by the service.
	 */
	private Playlist playlist;

	/**
	 * ARGB values: alpha 0xDF is 223 of 255, about 87 percent opaque white. applyToolbarColors
	 * replaces them with colours from the toolbar theme or palette.
	 */
	private int textColor = 0xDFFFFFFF,
		        tintColor = 0xDFFFFFFF,
				toolbarColor;

	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not issue a second
	 * bind while one is still pending.
	 */
	private boolean serviceBinding = false;

	private AudioService audioService;

	/**
	 * Each flag gates one context-menu entry and the matching handler; only sharing is on by
	 * default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * True when the track resource arrays call for the playlist manager to load or expand the
	 * list; kept across recreation through the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * URI of a live stream whose metadata lookup is not repeated; isNewHtml compares against it.
	 * It is saved under "LastBad7Html", and volatile because it may be read off the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is on screen. The OK and cancel handlers clear it, and it
	 * is saved so the dialog content can be restored after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Item whose info lookup is in progress. It is non-null only between choosing Track info and
	 * the result arriving or the lookup being cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll offset of the info dialog, saved and reapplied so a long description keeps
	 * its place across rotation.
	 */
	int trackInfoScrollY;
	String trackTitle,
		   trackAlbum,
		   trackArtist,
		   trackYear,
		   trackShoutcast,
		   trackDescription;

	/**
	 * The running info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Set true when the activity is recreated for a configuration change and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only on a fresh launch that did not come from a notification. It asks for track 0 to
	 * start once both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra. Whichever of onServiceConnected or
	 * setupRecycler first sees both the playlist and the service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the activity on the main thread, so runnables posted from the info lookup
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Exists only while the menu offers Refresh. A spinner asked for before the menu is built is
	 * recorded in startProgressPending and started in onCreateOptionsMenu.
	 */
	private MenuItem refreshItem;
	private boolean needRefresh;
	private boolean startProgressPending;

	/**
	 * Connection to AudioService. On connect it adopts or hands over the playlist and then honours
	 * any pending auto-play request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds the service through serviceRef; get() may return null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The status line is refreshed first so the title and time match the service before
			// any auto-play below changes them.
			hasTimeDisplay();
			updateNowPlaying();

			// A service already paused on this playlist resumes the blinking time display the
			// Paused broadcast would have started.
			if (audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// Make sure service has the list
				Playlist list = audioService.getPlaylist();
				// A service with no list receives ours. A service whose list matches ours keeps
				// its own instance, which becomes the activity's, so both share one current index
				// and the adapter is pointed at it.
				if (list == null || list.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(autoStartEnabled());
				} else if (playlist.matches(list)) {
					playlist = list;
					audioService.playerType = 3;
					audioService.setAutoStart(autoStartEnabled());
					autoStartEnabled();

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(list);
					}
				}
				autoStartEnabled();
				// Start the requested track, if any
				boolean matchesServicePlaylist = playlist.matches(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					// Playback starts only when the service is stopped, or paused on a different
					// playlist. A track already playing, or paused in this same list, is left
					// alone.
					if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
						playTrack(autoPlayTrack);
					}
					// Cleared even when nothing was started, so a later reconnect such as after
					// rotation does not replay the request.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service is adopted from the same ServiceBinder pattern as the playback
			// service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			// The current cache file is set before the named file is merged into it, so the merged
			// entries land in the file now in use.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio134890_cache.dat");
			autoStartEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Forgets the connection task along with the binding, so a new one is created for a
			// later bind.
			loadingCacheHandle = null;
			autoStartEnabled();
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheConnectionTask loadingCacheHandle;

	private CacheSyncTask cacheTask;

	private String statusText;

	private TextView timeCurrentView, trackTitleView;
	private SeekBar seekBar;

	// Toggles the time display on each tick
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// progressTextVisible starts false, so the first tick hides the time, the second
				// shows it, and so on.
				timeCurrentView.setVisibility(progressTextVisible ? View.VISIBLE : View.INVISIBLE);
				progressTextVisible = !progressTextVisible;
			}
		}
	});

	private boolean progressTextVisible = false;

	/**
	 * True only when the service is bound and holds a list that matches this screen's playlist.
	 * Most controls use it to decide between commanding the service and changing the list locally.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Refreshes the position display and posts itself again one second later for as long as the
	 * service reports playing. onStop removes it from both views it may be posted on.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					// -1 means the service has no position; the bar is still set to that value and
					// the time reads 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Rescheduling stops by itself when playback ends, so no explicit cancel
						// is needed on pause.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					hasTimeDisplay();
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Fixed feature switches for this screen: no seek bar, a time display, a now-playing line and
	 * no auto-start.
	 */
	private static boolean usesSeekBar() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean hasNowPlayingText() {
		return true;
	}

	private static boolean autoStartEnabled() {
		return false;
	}

	private static String eventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing when the time view has not been looked up yet; otherwise it leaves the view
	 * visible so a stop does not leave it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resolves the cache file name to a full path through the cache service and checks the disk. A
	 * missing service, a null or empty name all give false.
	 */
	private boolean isCachedFileExisting(String path) {
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored, so a tap on a row without a valid position does not start
		// playback.
		if (index < 0) {
			return;
		}

		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Entries are added only for a valid index. The group id carries the action and the item
		// id carries the track position, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_CTX_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, because without a phone the ringtone type
			// is refused in setRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_CTX_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_CTX_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_CTX_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_CTX_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position placed by onCreateTrackContextMenu; -1 marks an item
		// not built there, which the superclass handles.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean changed = false;
		int groupId = item.getGroupId();
		// Track info is handled before the switch. The chosen item is remembered and the lookup
		// dialog opened, and onPrepareDialog then starts the background lookup for it.
		if (groupId == MENU_CTX_ID_TRACK_INFO) {
			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(position);
				if (trackItem != null) {
					trackInfoItem = trackItem;
					showDialog(DIALOG_LOOKUP_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case MENU_CTX_ID_RINGTONE: {
				if (this.ringtoneAllowed) {
					// Writing a system sound needs write-settings access first. Without it the
					// user is sent to the system screen, and onActivityResult resumes the request
					// through the storage permission check.
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_CTX_ID_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(MENU_CTX_ID_RINGTONE, position);
					}
				}
				break;
			}
			case MENU_CTX_ID_NOTIFICATION: {
				if (this.notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_CTX_ID_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(MENU_CTX_ID_NOTIFICATION, position);
					}
				}
				break;
			}
			case MENU_CTX_ID_ALARM: {
				if (this.alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_CTX_ID_ALARM, position);
					} else {
						requestWriteSettingsPermission(MENU_CTX_ID_ALARM, position);
					}
				}
				break;
			}
			case MENU_CTX_ID_SHARE: {
				if (this.shareAllowed) {
					// The error id starts at 0 but is set on every path where no intent is built,
					// so the toast always has a real message.
					int errorMsgId = 0;
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							String message = buildTrackDescription(trackItem);
							if (message.length() == 0) {
								// Falls back to a "listening to" line naming the app.
								message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", message);
						} else {
							errorMsgId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorMsgId = R.string.error_no_playlist;
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					} else {
						Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case MENU_CTX_ID_DOWNLOAD: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Each download gets fresh request codes. A PendingIntent with flags 0
						// that matches an existing one by request code and intent is reused with
						// its old extras, so distinct codes keep this track's index and title.
						int playDownloadedRequestCode = RequestCodes.next();
						Intent playDownloadedIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
							null, this, AudioService.class);
						playDownloadedIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
						playDownloadedIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playDownloadedIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", playlist.id);
						}
						playDownloadedIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
							Radio134890_PlaylistManager.getActionPrefix());
						String title = trackItem.title;
						if (title != null && !title.isEmpty()) {
							playDownloadedIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
						}
						// The service is also given a pending intent that loads the saved playlist
						// JSON, so it can rebuild the list when the download finishes without this
						// activity.
						Intent playlistLoadIntent = Radio134890_PlaylistManager.createLoadIntent(this, "Radio134890_playlist.json");
						PendingIntent playlistLoaderIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
						playDownloadedIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", playlistLoaderIntent);

						PendingIntent autoPlayIntent = PendingIntent.getService(this, playDownloadedRequestCode, playDownloadedIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly. Otherwise the download is
							// started through an intent to AudioCacheService that carries the same
							// autoplay pending intent.
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case MENU_CTX_ID_DOWNLOAD_ALL: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					// Queues only the selected track and without autoplay, and skips live streams
					// and items that cannot be downloaded.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(trackItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case MENU_CTX_ID_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service; there is no intent fallback as there
				// is for downloads and deletes.
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case MENU_CTX_ID_DELETE: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(trackItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			case MENU_CTX_ID_PLAY:
			case MENU_CTX_ID_PLAY_CACHE: {
				// Both play entries take the same path; whether the cached copy is used is left to
				// the service.
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_CTX_ID_PAUSE: {
				// Pause and stop act only when the service is playing this list and the chosen row
				// is its current track, so a stale menu cannot stop another list.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
				break;
			}
			case MENU_CTX_ID_STOP: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				break;
			}
			case MENU_CTX_ID_RESET: {
				if (audioService != null && playlist != null) {
					// For the current track the service position is reset too. For any other track
					// only the saved cache progress is zeroed, and only when the cache service is
					// bound. The list is redrawn only if something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The request is stored before the permission check, because a denied permission finishes
	 * later in a dialog callback or onRequestPermissionsResult that needs the menu id and the
	 * position.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		switch (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			case PackageManager.PERMISSION_GRANTED:
				// With storage permission already granted, the menu id maps to the RingtoneManager
				// type and the sound is set straight away.
				switch (requestCode) {
					case MENU_CTX_ID_RINGTONE:
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
						break;
					case MENU_CTX_ID_NOTIFICATION:
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
						break;
					case MENU_CTX_ID_ALARM:
						setRingtone(position, RingtoneManager.TYPE_ALARM);
						break;
				}
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
				break;
			case PackageManager.PERMISSION_DENIED:
				// When a rationale is due, the explanation is shown first. OK requests the
				// permission with the stored menu id as request code, while Cancel or dismissing
				// drops the pending request.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio134890.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
					// Returning here keeps the direct permission request below from also firing
					// while the rationale is on screen.
					return;
				}

				// Pop up permission confirmation dialog
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
				break;
		}
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package. The screen returns with request code 50, which onActivityResult checks.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Get permission to write settings
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * The request code is the menu id stored by setRingtoneWithPermission. A grant sets the sound
	 * for the remembered position, and the pending pair is cleared afterwards on every path,
	 * including the superclass case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_CTX_ID_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_CTX_ID_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_CTX_ID_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen is reachable under the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio134890_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before anything else in onCreate because onStart registers all three receivers
		// with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio134890_activity_title);

		// Replaces the controls stub with the radio controls layout. An inflated id of -1
		// (View.NO_ID) keeps the ids defined inside that layout, so the play, pause and stop
		// lookups below find them.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not yet set, and the same lazy lookup is repeated in
		// updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so it can skip a full relayout on each change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}

		// The local flag is also true when an info lookup was interrupted (a restored
		// trackInfoItem), which makes the playlist load below accept only fresh data.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status line is put back at once, so the title does not flash empty before
			// the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is armed only on a fresh launch, not after recreation and not when opened from
		// the playback notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, no second load is started and the result arrives
		// later through PlaylistManagerReceiver.
		final boolean loading = Radio134890_PlaylistManager.isLoading(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio134890_track_types, R.array.Radio134890_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 h (24 × 60 × 60 × 1000), so a saved playlist up to a day old
				// is reused. With track info showing or pending the value is 0.
				long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
				Intent playlistLoadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.action.LOAD", null,
					this, Radio134890_PlaylistManager.class);
				playlistLoadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134890_playlist.json");
				playlistLoadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(playlistLoadIntent);
			} else {
				// A playlist that needs no expansion is built straight from the four resource
				// arrays, with the activity class name as its id and repeat off, and shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio134890/radio_playlist_19";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
					R.array.Radio134890_track_files, R.array.Radio134890_track_titles,
					R.array.Radio134890_track_descriptions, R.array.Radio134890_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				setupRecycler();
			}
		} else {
			// On recreation during a load the restored flags are kept. Only a fresh start
			// recomputes whether the playlist is expandable and whether Refresh is offered.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio134890_track_types, R.array.Radio134890_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already running shows the refresh spinner again. If the menu is not
			// built yet it is deferred through startProgressPending.
			if (Radio134890_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys on this screen control the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The starting rotation is recorded from the default display.
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take its colours from the toolbar theme, since no palette
		// colour is known yet.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * -1 means take the text colour from the toolbar theme; any other value is a palette colour
	 * from onToolbarSwatchReady. The tint is the theme's secondary colour derived from the text
	 * colour, and the text colour is then applied to the control icons, title and time.
	 */
	private void applyToolbarColors(int swatchingTextColor) {
		if (swatchingTextColor == -1) {
			int themeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResID != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResID));
			}
		} else {
			textColor = swatchingTextColor;
		}

		tintColor = textColor;
		int themeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResID != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResID), textColor);
		}

		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		iconView = (ImageView)findViewById(R.id.stop);
		if (iconView != null) {
			iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is visible it is pinned to the action bar with a share icon; otherwise the
		// entry is removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh stays only while the playlist can be re-expanded. Keeping refreshItem lets a
		// spinner requested earlier start now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean hasBeenHandled = false;

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position and playback state are saved first so the list can return to
				// the same row after the rebuilt playlist arrives.
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				hasBeenHandled = true;
				break;
			}
			// The shuffle entries leave hasBeenHandled false, so after the mode is set the item is
			// also passed to the superclass.
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_all: {
				// Repeat entries act only when a playlist exists; without one they fall through to
				// the superclass.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					hasBeenHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					hasBeenHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					hasBeenHandled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
				return true;
			}
			case R.id.share: {
				String message = "";
				// A service with a track supplies its now-playing text, except the "no track"
				// placeholder, plus the URI of a remote item. Otherwise the playlist's current
				// item is described, and the app name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildTrackDescription(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(sendIntent);
				return true;
			}
			default:
				break;
		}

		return hasBeenHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the share text from an item. For example, title "Song", artist "A", no album and year
	 * "1999" gives "Song (A, 1999)". A remote item appends its URI, an item with no title falls
	 * back to the URI, and the result is wrapped in the listening_to string.
	 */
	private String buildTrackDescription(AudioItem item) {
		// e.g. "Listening to song title (Artist, album, year)"
		String str = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				str = item.title;

				if (hasArtist || hasAlbum || hasYear) {
					str += " (";

					if (hasArtist) {
						str += artist;
						if (hasAlbum) {
							str += ", " + album;
						}
						if (hasYear) {
							str += ", " + year;
						}
					} else if (hasAlbum) {
						str += album;
						if (hasYear) {
							str += ", " + year;
						}
					} else if (hasYear) {
						str += year;
					}
					str += ")";
				}
				if (item.isRemote()) {
					if (str.length() > 0) {
						str += " ";
					}
					str += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					str = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, str);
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

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the playlist to the service before starting, so the service plays
				// this list from its current index, or from 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service when it is playing this list. Otherwise only the
			// local cursor moves and the rows are redrawn to show the new current track.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
					this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Reads the current mode from the playlist, or the stored default when there is none,
			// and switches to the other mode with a toast.
			boolean isSequential = (playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL;
			if (isSequential) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Tapping cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a playlist with no repeat mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here match those read in onCreate. The scroll offset is taken from the
		// dialog view only while it is showing, otherwise the last stored value is saved.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View rootView = trackInfoView.findViewById(R.id.scrollview);
			if (rootView != null) {
				trackInfoScrollY = rootView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the visible row and the playback state whenever the activity leaves the
		// foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
	 * and current index in this activity's own preferences. restoreScroll reads listIndex back;
	 * commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for the expandable playlist.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is reread each start so a change made in settings while away is applied.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds once; serviceBinding blocks a second bind while the first is pending, and onStop
		// clears both flags.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters them and
		// nulls the fields, so each start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Fills the status line straight away when the service is already connected.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Radio134890_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also clears serviceBinding so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress runnable may be posted on either view, so it is removed from both.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Clearing the cached title view makes the next updateNowPlaying write the title again;
		// the seek bar is looked up again when needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled so its callback does not post into a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means the palette produced no toolbar colour, so only the text colours are updated.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsArea = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsArea != null) {
				controlsArea.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Shows the refresh spinner by expanding the action view. Without the menu item the request is
	 * recorded and replayed when the menu is created.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The lookup dialog is an indeterminate spinner. Cancelling it cancels the task, drops
			// the item and removes the dialog so the next showDialog builds a fresh one.
			case DIALOG_LOOKUP_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Radio134890.this.removeDialog(DIALOG_LOOKUP_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The info view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the showing flag so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Runs each time the dialog is shown. The title falls back to a "no title" string,
				// and each optional field shows its heading, divider and text together, or hides
				// all three when empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					}

					View labelView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description is laid
								// out; a direct scrollTo would clamp against the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_LOOKUP_TRACK_INFO:
				// Chooses the lookup by item type: live streams use a metadata task unless their
				// URI is the remembered lastBadHtml, assets read tags from the packaged file, and
				// anything else is read as a stream.
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							Radio134890MetadataListener callback = new Radio134890MetadataListener(this, item);
							MetadataTask metadataTask = new MetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
							return;
						}
						// A live stream whose URI equals lastBadHtml skips the network and shows
						// the dialog with empty metadata.
						showTrackInfo(item, TrackMetadata.empty());
						return;
					}
					trackInfoItem = item;
					Radio134890TrackInfoListener callback = new Radio134890TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when it is set;
							// for example folder "Radio134890/radio_playlist_19" and URI "a.mp3"
							// open "Radio134890/radio_playlist_19/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio134890TrackInfoWithoutTags(this, item));
							}
							return;
						}
					}
					StreamInfoTask remoteTask = new StreamInfoTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				} else {
					// With no item to look up, for example after the lookup was cancelled, a
					// failure runnable is posted instead.
					if (handler != null) {
						handler.post(new Radio134890TrackInfoFailure(this));
					}
				}
				break;
		}
	}

	private boolean isNewHtml(String requestUri) {
		// True for a non-null URI that differs from lastBadHtml.
		return requestUri != null && !requestUri.equals(lastBadHtml);
	}

	/**
	 * Called with the lookup result. It clears the lookup state at once, then on the main thread
	 * closes the spinner, fills the dialog fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_LOOKUP_TRACK_INFO);
					{
						String extraInfo;
						if (metadata != null && metadata != TrackMetadata.empty()) {
							final String NL = System.getProperty("line.separator");
							// With metadata the song title sits under the station title after a
							// blank line, for example "Station", newline, newline, "Song". The
							// status line reads online when status is non-zero, followed by
							// listener counts and bitrate.
							trackTitle = (metadata.getSongTitle().length() > 0 ? (item.title + NL + NL + metadata.getSongTitle()) : item.title);
							extraInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NL
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
						} else {
							trackTitle = item.title;
							extraInfo = "";
						}
						trackShoutcast = extraInfo;
					}
					// Live streams carry no artist, album or year, so these are blanked to keep
					// values from an earlier item out of the dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Radio134890.this.isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Acts only when the service is playing this list. The title is written only when the title
	 * view is not yet cached, which onStop and playTrack arrange by clearing it.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					// The runnable is removed before it is posted again, so repeated calls keep a
					// single one-second chain running.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The play button shows unless this playlist is the one playing, and the pause button
		// shows only when it is.
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The same click listener handles OK and Cancel and tells them apart by the which argument;
	 * the cancel handler covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelhandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelhandler)
			.create()
			.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused so quick successive messages replace each other instead of
			// queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's list, which may be the same
	 * object. It is saved as PLAYLIST_MODE in the shared audio preferences, with an optional
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Repeat mode goes to the service and the playlist and is saved as REPEAT_MODE next to the
	 * shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A named preferences file, separate from the activity's own getPreferences used for the
	 * scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity",
			android.content.Context.MODE_PRIVATE);
	}

	private void setTrackTitle(String title) {
		// Recorded before the view lookup, so the text is saved and restored even if the view is
		// missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Prepares a newly loaded list before handing it to the service. When the service holds a
	 * different list that does not match, it returns and leaves the service alone. Otherwise it
	 * moves the new list's cursor to the service's current track, copies the playback state and
	 * gives the list to the service.
	 */
	private void setPlaylistData(Playlist list) {
		if (audioService != null && list != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.equals(playlist)) {
					if (!current.matches(list)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is playing. Otherwise the item is found in the new list by identity and then
					// by URI, and -1 leaves the cursor unchanged.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = list.indexOf(item);
							if (index == -1) {
								index = list.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.playbackState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background and returns
	 * whether any record changed, so onPostExecute can redraw the rows. It checks isCancelled in
	 * each loop pass so onStop can stop it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio134890 parent;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (parent.playlist != null && parent.cacheService != null) {
				boolean withPinning = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (parent.audioService != null) {
					boolean matchesAudioService = parent.playlist.matches(parent.audioService.getPlaylist());
					// When the service is on another list, an empty item stands in for the current
					// track, so no row counts as current.
					AudioItem track = matchesAudioService ? parent.audioService.getCurrentItem()
						: AudioItem.empty();
					int total = parent.playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = parent.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						boolean isCurrent = item.isSameAs(track);
						if (parent.cacheService.isTracked(itemUri)) {
							CacheItem cacheItem = parent.cacheService.getItem(itemUri);
							// A pinned item loses its pin when caching is off or its file is gone.
							// A downloaded unpinned item is pinned when caching is on and its file
							// exists, and is reset to NONE otherwise.
							if (cacheItem.cached) {
								boolean unpin = !(withPinning && parent.isCachedFileExisting(cacheItem.fileName));
								if (unpin) {
									parent.cacheService.setItemFlag(itemUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean pin = withPinning && parent.isCachedFileExisting(cacheItem.fileName);
								if (pin) {
									parent.cacheService.setItemFlag(itemUri, true);
								} else {
									parent.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// The cache state is read from the record fetched before any pin
							// change. With auto-download on, queued items that are downloadable
							// and not live are queued again.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									parent.cacheService.queueDownload(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark left on an item the service is not
								// currently playing from this list is turned into STOPPED.
								if (!matchesAudioService || !isCurrent) {
									parent.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (matchesAudioService && isCurrent) {
							if (parent.audioService.isPlaying()) {
								parent.cacheService.setItemState(
									itemUri,
									parent.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
								);
								changed = true;
							} else if (parent.audioService.isPaused()) {
								parent.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the pin and downloaded-file reconciliation runs,
					// because play states cannot be checked.
					int total = parent.playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = parent.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						if (parent.cacheService.isTracked(itemUri)) {
							CacheItem cacheItem = parent.cacheService.getItem(itemUri);
							if (cacheItem.cached) {
								boolean unpin = !(withPinning && parent.isCachedFileExisting(cacheItem.fileName));
								if (!unpin) {
									continue;
								}
								parent.cacheService.setItemFlag(itemUri, false);
								changed = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean pin = withPinning && parent.isCachedFileExisting(cacheItem.fileName);
								if (pin) {
									parent.cacheService.setItemFlag(itemUri, true);
								} else {
									parent.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (parent.playlist != null) {
				AudioCacheService service = parent.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task or one with no
			// changes leaves the list as it is.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (parent.recyclerView != null) {
					RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Moves the cursor, then checks the row through the adapter and returns if there is no item.
	 * It hands the list to the service and sends a play intent with the index, and binds with that
	 * same intent when not yet bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the cached title view lets updateNowPlaying, or the reconnect, write the
			// new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays, using an empty template
	 * with the same folder, id and modes. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or an ERROR broadcast, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio134890_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio134890/radio_playlist_19";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		startIntentService(intent,
			expander.build(),
			R.array.Radio134890_track_files, R.array.Radio134890_track_titles,
			R.array.Radio134890_track_descriptions, R.array.Radio134890_track_types);
		startRefreshProgress();
	}

	/**
	 * Saves the current playlist to the JSON file through the manager.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.action.SAVE", null,
			this, Radio134890_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134890_playlist.json");
		startIntentService(intent, playlist);
	}

	/**
	 * Adds the resource array ids and the save-after-expanding flag that the manager needs to
	 * rebuild the list.
	 */
	private void startIntentService(Intent intent, Playlist list,
									int fileNamesResId, int titlesResId,
									int descriptionsResId, int typesResId) {
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", fileNamesResId);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134890_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startIntentService(intent, list);
	}

	/**
	 * The playlist goes to the manager through a static setter, not the intent, so it must be set
	 * before the service is started.
	 */
	private void startIntentService(Intent intent, Playlist list) {
		Radio134890_PlaylistManager.setCurrentPlaylist(list);
		startService(intent);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for the ringtone type. Each failure shows a toast naming the sound type; otherwise
	 * SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isStorageMounted() == false) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG)
				.show();
		} else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
			ringtoneServiceIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
			ringtoneServiceIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			ringtoneServiceIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(ringtoneServiceIntent);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameResId);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, so only a device that reports no
		// phone type is refused.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		int sdkVersion = Build.VERSION.SDK_INT;
		// The runtime write-settings check exists from API 23 on; older versions grant it at
		// install, so true is returned.
		return sdkVersion >= 23 ? android.provider.Settings.System.canWrite(this) : true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If access is now
		// granted the stored request goes on to the storage permission check; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the adapter the first time, with this activity as click and menu listener, and later
	 * only swaps its playlist. It restores the scroll row, then runs the same auto-play check as
	 * the service connection once both playlist and service are present.
	 */
	private void setupRecycler() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, playlist,
				R.layout.audio_list_row_radio134890));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matchesServicePlaylist =
					playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matchesServicePlaylist =
					playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
					playTrack(0);
				}
			} else {
				// Returns with nothing requested, so autoPlayPending is only cleared after a
				// request has been handled.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the row saved by savePlaybackState, defaulting to the top of the list.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces the screen's
	 * playlist, a missing saved list triggers expansion from resources, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// still uses the old one, so it is moved to the new list below.
				boolean serviceUsesOld = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist list = Radio134890_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					// A loaded list takes repeat OFF and the stored shuffle mode, whatever it was
					// saved with.
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistData(playlist);

					setupRecycler();

					// The loaded list is written back at once through the manager.
					savePlaylist();

					if (serviceUsesOld) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					usesSeekBar();
					hasTimeDisplay();
					updateNowPlaying();
					// As in onServiceConnected, a service already paused on this playlist restarts
					// the blinking time.
					if (audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					autoStartEnabled();
				}
			} else if ("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built from resources, which also
				// shows the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsesOld = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist list = Radio134890_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistData(playlist);

					setupRecycler();

					if (serviceUsesOld) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					autoStartEnabled();
				}
				// The spinner stops after an expansion even when the manager returned no list.
				stopRefreshProgress();
			} else if ("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app520548.Radio134890.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					// Only ERROR_EXPANDING has an effect, ending the spinner started by
					// expandPlaylist.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			autoStartEnabled();
		}
	}

	/**
	 * Updates the controls from playback broadcasts. Broadcasts are ignored unless the service is
	 * playing this screen's playlist, so another list's playback does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
				// The state name is converted with enum valueOf, so the extra must be one of the
				// PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
					// While preparing, the new track's title is shown, the buttons show pause and
					// the time resets to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// Paused leaves the position shown and makes it blink.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Playing: {
						usesSeekBar();
						hasTimeDisplay();
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Stopped: {
						// The seek bar is looked up on demand because onStop clears the cached
						// reference.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the "no track"
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Rows are redrawn after every state change so the current-track marker follows
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The extra defaults to 0 when missing, so the display shows 0:00.
					final int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					hasTimeDisplay();
					final int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingText();
				String value = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. While stopped, other text is
				// replaced by an empty title unless the placeholder is already shown.
				if (value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						value = "";
					}
				}
				setTrackTitle(value);
			} else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
				// A playback error is shown in the title line in place of the track name.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
