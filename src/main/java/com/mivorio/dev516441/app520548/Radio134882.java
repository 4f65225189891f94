/*
 * Runs a radio playlist screen that builds or loads a list of tracks, shows it in a RecyclerView,
 * and drives playback through a bound AudioService. The playlist comes from one of two places: it
 * is built at once from resource arrays, or, when expandable, it is loaded or expanded by
 * Radio134882_PlaylistManager, which answers with local broadcasts. The shared playlist and
 * audioService fields tie everything together. Most UI updates act only when isServicePlaylist()
 * says the service holds this screen's playlist. onStart binds the service and registers the
 * receivers, and onStop undoes both and saves the playlist file. The track-info flow shows the
 * progress dialog 3, whose preparation starts a fetch task, and the result arrives through
 * showTrackInfo, which opens dialog 2.
 */
package com.mivorio.dev516441.app520548;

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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity passes itself to PlaylistAdapter as the click listener, the track-click listener
 * and the context-menu listener together (see refreshPlaylistView). Row taps and long-press menus
 * therefore come back to onTrackClick, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio134882 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean autoStyleStatusBar = true;
	/**
	 * The checker is static, so every instance of this screen shares it. isParentReachable queries
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True from the moment onServiceConnected runs until onStop unbinds or the system reports a
	 * disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before each bindService call, so onStart does not issue a second bind while one is
	 * still pending. onStop clears it only on the path where serviceBound was true.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Taken from the binder's serviceRef in onServiceConnected, so it can be null even after a
	 * connection. onDestroy drops it; a disconnect leaves it set.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop, so any running reconciliation stops when the screen leaves
	 * the foreground.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Maximum age of a cached playlist in milliseconds.
	 */
	private static final long PLAYLIST_LIFETIME = TimeUnit.DAYS.toMillis(1);
	/**
	 * The file in the internal files folder containing the playlist contents.
	 */
	private static final String PLAYLIST_FILE = "Radio134882_playlist.json";
	/**
	 * -1 means the accent colour has not been resolved yet; onCreate fills it from AppInfo. The
	 * share fallback text also uses it.
	 */
	int accentColor = -1;
	/**
	 * Holds the sound action waiting on a permission: 1 for ringtone, 2 for notification and 3 for
	 * alarm, as mapped in setSoundAfterPermission. -1 means nothing is pending. Every completion
	 * or refusal path resets it together with pendingItemIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist position that the pending sound action applies to. It is read back in
	 * onRequestPermissionsResult and onActivityResult after the system round trip.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view exists yet. It is
	 * saved in the instance state and compared with the no_track string to decide whether a
	 * stopped player should blank the title.
	 */
	private String statusText;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private PlayerType audioType = PlayerType.STREAM;
	private int toolbarColor;
	/**
	 * Both colours start as a translucent white and are recomputed by applyToolbarColors from the
	 * toolbar theme or the swatch colour.
	 */
	private int foregroundColor = 0xDFFFFFFF;
	private int backgroundColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Feature switches for the long-press menu. Only entries whose flag is true get added in
	 * onCreateTrackContextMenu, and onContextItemSelected checks the same flags again before
	 * acting.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionTask playlistLoader;
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress should be shown but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu consumes it once the item is inflated.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether the refresh item stays in the options menu. onCreate sets it from
	 * playlistExpandable, and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the track resource arrays need expansion. Such
	 * playlists go through the manager's LOAD, EXPAND and SAVE actions instead of being built
	 * inline.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared after the
	 * first autoplay attempt, either in onServiceConnected or in refreshPlaylistView.
	 */
	private boolean autoPlayOnStart;
	/**
	 * This field and the strings below hold what the track-info dialog (id 2) displays. They are
	 * saved and restored so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The last live-stream uri recorded here blocks a repeat metadata fetch for the same uri in
	 * hasNewBadHtml. Being volatile, a write from another thread is seen by the next read on the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose details are being collected while the progress dialog 3 is up. A restored
	 * non-null value makes onCreate treat track info as requested.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info or metadata task. It is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask currentTask;
	private View trackInfoView;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity.
	 * Runnables posted from showTrackInfo and the error paths therefore run on that UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * Set when the framework retains a non-configuration instance, and cleared again in onPause.
	 */
	private boolean configChanging;
	private int lastRotation = -1;
	/**
	 * A playlist index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is
	 * consumed once, and it takes precedence over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;

	// Fixed player settings of this screen
	private static boolean isAudioPlayer()
	{
		return false;
	}

	private static boolean isRadioPlayer()
	{
		return true;
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * True only when a service is bound, this screen has a playlist, and the two playlists match.
	 * It keeps playback belonging to another playlist from driving this screen's buttons, title
	 * and receiver.
	 */
	private boolean isServicePlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Refreshes the elapsed time once per second and reposts itself only while the service reports
	 * playing, so the chain ends on pause or stop. It posts on the seek bar when one exists,
	 * otherwise on the time view. onStop removes it from both hosts.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the text then shows "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setElapsedText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setElapsedText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					// With a seek bar present, the text-only branch below must not run or the
					// update would be scheduled twice.
					return;
				}
				isRadioPlayer();
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					setElapsedText(TimeFormatter.format(seekPosition));
				}
				else
				{
					setElapsedText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Looks the view up lazily and caches it. If the layout has no time_current view the call does
	 * nothing.
	 */
	private void setElapsedText(String elapsedText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(elapsedText);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. Pause appears only when playback is running
	 * and the service holds this playlist. For example, playing=true while another playlist is
	 * queued still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPausing = playing && isServicePlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPausing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPausing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The blinker may have left the time view INVISIBLE mid-cycle, so stopping also forces it back
	 * to VISIBLE.
	 */
	private void stopBlinking()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setElapsedText("0:00");
	}

	/**
	 * Applies the mode to the service, then to the local playlist, then persists it under
	 * "REPEAT_MODE" with a synchronous commit. Menu callers pass a null feedback to stay silent,
	 * and the indicator button passes a toast message.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, final String feedback)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0)
		{
			showToast(feedback);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist. These can be the same
	 * object once onServiceConnected has adopted the service's playlist. The mode is persisted
	 * under "PLAYLIST_MODE".
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, final String feedback)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0)
		{
			showToast(feedback);
		}
	}

	/**
	 * The second step of setting a sound, run once WRITE_SETTINGS is granted; it makes sure
	 * WRITE_EXTERNAL_STORAGE is held. If not, it shows a rationale dialog or requests the
	 * permission directly, passing requestCode so onRequestPermissionsResult can pick the sound
	 * type. If the permission is already granted, it acts at once and clears the pending state.
	 */
	private void setSoundAfterPermission(int requestCode, int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
										// The dialog answers later, so it reads the request code
										// from the field stored above rather than from the
										// parameter.
										ActivityCompat.requestPermissions(Radio134882.this,
												new String[]{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									// Cancel uses the same listener as OK, so any button other
									// than positive drops the pending action.
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Other request codes fall through without acting, but the pending state is still
			// cleared below.
			switch (requestCode)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A remote item also gets " " and its uri appended. Without a title
	 * the uri alone is used, and a null item or empty fields give an empty name. The result is
	 * always wrapped in the listening_to format string.
	 */
	private String describeTrack(AudioItem item)
	{
		String yourFanTitle = "";
		if (item != null)
		{
			String songTitle = item.title;
			if (songTitle != null && songTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					songTitle += " (";
					if (hasArtist)
					{
						songTitle += artist;
						if (hasAlbum)
						{
							songTitle += ", ";
							songTitle += album;
						}
						if (hasYear)
						{
							songTitle += ", ";
							songTitle += year;
						}
					}
					else if (hasAlbum)
					{
						songTitle += album;
						if (hasYear)
						{
							songTitle += ", ";
							songTitle += year;
						}
					}
					else if (hasYear)
					{
						songTitle += year;
					}
					songTitle += ")";
				}
				yourFanTitle = songTitle;
				if (item.isRemote())
				{
					if (yourFanTitle.length() > 0)
					{
						yourFanTitle += " ";
					}
					yourFanTitle += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					yourFanTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, yourFanTitle);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The colour 0xFFFFFFFF (int -1) means "use the toolbar theme's text colour", so onCreate's
	 * call with -1 takes that branch. If the theme attribute does not resolve, foregroundColor
	 * keeps its previous value. backgroundColor is derived as the theme's secondary colour for
	 * that foreground. The foreground is then applied as a tint to the play, pause and stop icons
	 * and as the text colour of the title and time views.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == 0xFFFFFFFF)
		{
			int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				foregroundColor = color;
			}
		}
		else
		{
			foregroundColor = color;
		}
		backgroundColor = foregroundColor;
		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			backgroundColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), foregroundColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(foregroundColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(foregroundColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives in the saved
	 * state and is restored in onCreate.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is sent; the
	 * intent itself carries only the file name. Completion comes back as a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.action.SAVE", null, this, Radio134882_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio134882_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Marks the position as current, then hands the whole playlist to the service with a play
	 * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item there or no
	 * service is bound. trackTitleView is nulled so refreshNowPlaying fetches the title again.
	 * When unbound, a new bind is started and onServiceConnected does the refresh instead.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshNowPlaying();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * but callers pass only the three supported types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int textId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(textId);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and phone capability for ringtones. Each failure shows its own toast. Only when all
	 * pass is SetRingtoneService started with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Can't set ringtone from live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Checks complete
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Acts only while the service holds this playlist. The title is re-read only when
	 * trackTitleView is null, which happens after onStop or playTrackAt cleared it. Because
	 * setTrackTitle caches the view again, later calls leave the title to the broadcasts.
	 */
	private void refreshNowPlaying()
	{
		if (audioService != null && isServicePlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int elapsed = audioService.getPosition();
				if (elapsed != -1)
				{
					setElapsedText(TimeFormatter.format(elapsed));
				}
				else
				{
					setElapsedText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing before posting keeps exactly one update chain alive, even if this
					// runs repeatedly while playing.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setElapsedText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * From API 23 (M) writing system settings needs a separate grant checked with
	 * Settings.System.canWrite. Earlier versions grant it with the install, so the check returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * The first step for a sound action on API 23 and later. After confirmation it opens the
	 * system write-settings screen for this package with request code 50. onActivityResult picks
	 * up from there using the stored pending code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = position;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen's resultCode is ignored, so the grant is checked again directly. If
		// it was granted, the flow continues to the storage permission step with the saved code
		// and position.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					setSoundAfterPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On connect, the screen reconciles playlists. An empty service gets this playlist. A matching
	 * service playlist replaces the local object, so both share one current index and state, and
	 * the adapter is repointed at it. A different playlist in the service is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isRadioPlayer();
			refreshNowPlaying();
			if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// A paused session of this playlist makes the time display blink right after
				// connecting.
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheEnabled());
				}
				else if (playlist.matches(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheEnabled());
					isCacheEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioPlaylist);
					}
				}
				isCacheEnabled();
				boolean enqueued = playlist.matches(audioService.getPlaylist());
				// Autoplay fires only if the service is stopped, or paused on a different playlist
				// (&& binds tighter than ||). A paused session of this same list is never
				// restarted. autoPlayTrack wins over autoPlayOnStart, and both flags are cleared
				// after one attempt.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !enqueued)
					{
						playTrackAt(autoPlayTrack);
					}
					// Only do autoplay track once
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (audioService.isStopped() || audioService.isPaused() && !enqueued)
					{
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared "audio_cache.dat" and this screen's
	 * own cache file is passed to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio134882_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each tick toggles the time view between VISIBLE and INVISIBLE, flipping blinkVisible so that
	 * alternate ticks show and hide it. Ticks do nothing while the time view is not yet found.
	 */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * An opaque white title colour is treated as "no swatch colour", so the controls keep their
	 * background. The subtitle colour goes to applyToolbarColors, where opaque white again falls
	 * back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int subtitleTextColor)
	{
		if (titleTextColor != 0xFFFFFFFF)
		{
			toolbarColor = titleTextColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(subtitleTextColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Share is shown as a permanent action with its icon only when shareVisible, and removed
	 * otherwise. The refresh item survives only when needRefreshAction. Its reference is kept so
	 * showRefreshAction can expand it, and any progress request that came before the menu existed
	 * is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Cases that set handled return true without consulting the base class. Everything else falls
	 * through to super. The repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			// Saves the scroll position first, because expansion replaces the playlist and
			// refreshPlaylistView scrolls back to the stored index.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			case R.id.share:
			{
				// The share text comes first from the service's now-playing text, plus the uri for
				// remote items. Failing that it comes from the local current item via
				// describeTrack, and as a last resort from the app name.
				String yourFanTitle = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is excluded so it never ends up in shared text.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						yourFanTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (yourFanTitle.length() > 0)
						{
							yourFanTitle += " ";
						}
						yourFanTitle += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					yourFanTitle = describeTrack(currentTrack);
				}
				if (yourFanTitle.length() == 0)
				{
					yourFanTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, yourFanTitle);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_on:
			{
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_off:
			{
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			}
			break;
		}
		if (handled || super.onOptionsItemSelected(item))
		{
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio134882_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Setup order matters. The controls stub is inflated before the buttons are looked up. The
	 * RecyclerView gets its layout manager before any adapter is attached. Saved state is restored
	 * before the playlist source is chosen, since showingTrackInfo affects the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio134882_activity_title);
		ViewStub moreControls = ((ViewStub) findViewById(R.id.music_controls));
		if (moreControls != null)
		{
			// Inflates radio_controls in place of the stub. Clearing the inflated id keeps the id
			// from the inflated layout's own root.
			moreControls.setLayoutResource(R.layout.radio_controls);
			moreControls.setInflatedId(View.NO_ID);
			if (moreControls.inflate() == null)
			{
				moreControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// Setup list view
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// Vertical layout (a list)
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean trackInfoRequested;
		// A pending fetch restored from the saved state counts as a track-info request, even if
		// the dialog itself was not showing.
		if (savedInstanceState != null)
		{
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoRequested = false;
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is meant only for a fresh start. A recreation restores savedInstanceState and
		// an open from the notification sets fromNotification, and both suppress it.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// If the manager is already working, this screen waits for its broadcast instead of
		// starting a second load. It only restores the refresh progress when an expansion is
		// running.
		if (Radio134882_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio134882_track_types, R.array.Radio134882_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio134882_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio134882_track_types, R.array.Radio134882_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long lifetime;
				// Example: with no track info pending the maximum age is PLAYLIST_LIFETIME,
				// 86,400,000 ms (one day). With track info showing or requested, 0 is passed
				// instead.
				if (!showingTrackInfo && !trackInfoRequested)
				{
					lifetime = PLAYLIST_LIFETIME;
				}
				else
				{
					lifetime = 0;
				}
				Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.action.LOAD", null, this, Radio134882_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
				loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetime);
				startService(loadIntent);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// under its folder, with repeat off and the class name as its id, then shown at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio134882/radio_playlist_13";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio134882_track_files, R.array.Radio134882_track_titles, R.array.Radio134882_track_descriptions, R.array.Radio134882_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 is the same int as 0xFFFFFFFF, so the colours start from the toolbar theme's text
		// colour.
		applyToolbarColors(-1);
	}

	/**
	 * Seeds the manager with an empty playlist that carries the folder, modes and id, then sends
	 * EXPAND with the four resource ids and the file name. SAVE_AFTER_EXPANDING is set to true.
	 * The result arrives as PLAYLIST_EXPANDED, which hides the progress shown here. The
	 * application context keeps the intent from depending on this activity.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134882_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio134882/radio_playlist_13";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio134882_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134882_track_files);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134882_track_titles);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134882_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134882_track_types);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Show progress while expanding
		showRefreshAction();
	}

	/**
	 * Creates the adapter once, with this activity as all three listeners, and afterwards only
	 * swaps its playlist. It then scrolls to the stored index. The pending autoplay runs here only
	 * if the service is already bound; otherwise onServiceConnected handles it.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}
		if (playlistView.getAdapter() == null)
		{
			Radio134882 playlistActivity = this;
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(playlistActivity, playlistActivity, playlistActivity,
					playlist, R.layout.audio_list_row_radio134882);
			playlistView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean enqueued = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !enqueued)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean enqueued = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !enqueued)
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With no autoplay pending, nothing is consumed. The autoplay branches above reach
				// the line below, which clears autoPlayOnStart.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Repeat and shuffle choices go to a preferences file whose name is not tied to this class.
	 * The list position uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String eventName = "Radio".toLowerCase();
		return eventName + "_event";
	}

	/**
	 * Returns SEQUENTIAL on every call: result starts non-null, and the fallback chain below runs
	 * only for a null value.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Scrolls to the index stored by saveListPosition, or to the top (0) when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null)
		{
			int firstVisible = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1 (no fully visible row) is stored as 0. It also
	 * records the playlist's playback state name and current index. Nothing is written before the
	 * layout manager exists.
	 */
	private void saveListPosition()
	{
		int firstVisible = 0;
		if (layoutManager != null)
		{
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == ListView.INVALID_POSITION)
			{
				firstVisible = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands targetPlaylist to the service and carries the service's position over. If the service
	 * holds a different object with matching content, its playing item is looked up in the target,
	 * first by item and then by uri, and that index becomes current. Example: the service plays
	 * the item at index 4 of the old object, so the target's current index becomes 4. A
	 * non-matching service playlist returns early and is not replaced.
	 */
	private void syncServicePlaylist(Playlist targetPlaylist)
	{
		if (audioService != null && targetPlaylist != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.ensureInitialized();
				// Callers assign the field playlist to targetPlaylist just before calling, so
				// comparing against the field here is comparing against the target.
				if (!activePlaylist.equals((Object) playlist))
				{
					if (!activePlaylist.matches(targetPlaylist))
					{
						return;
					}
					// Set target current to the track the service is playing
					int index = activePlaylist.getCurrentIndex();
					// The service's own current index is trusted only if it still points at the
					// item the service is playing; otherwise the item is searched for.
					if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem queueItem = audioService.getCurrentItem();
						if (queueItem != null)
						{
							index = targetPlaylist.indexOf(queueItem);
							if (index == -1)
							{
								index = targetPlaylist.indexOfUri(queueItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (targetPlaylist.isValidIndex(index))
					{
						targetPlaylist.setCurrentIndex(index);
					}
				}
				// The target adopts the service's playback state, so its row indicators match what
				// is playing.
				targetPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(targetPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * the file on disk at the service's path.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last value of trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * True for a non-null uri that differs from the last recorded one; null never counts as new.
	 */
	private boolean hasNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on pause keeps the scroll position even if the process is killed while in the
		// background.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	/**
	 * Binds with a START action and player type 3 if no bind exists or is pending. Each of the
	 * three local receivers is registered only if absent; onStop nulls them, so each start
	 * registers them once. refreshNowPlaying updates the UI only if the service is already bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		audioType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist file is saved only when the manager is not already saving or expanding, so
		// two writes of PLAYLIST_FILE do not overlap.
		if (playlistExpandable && !Radio134882_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The updater may be queued on either host view, so it is removed from both.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		// Clearing the view references makes the next refreshNowPlaying re-read the title and lets
		// the lookups run again against the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Expanding the refresh item's action view shows its progress. When the menu has not been
	 * created yet, the request is remembered and replayed in onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * May be reached from a background task's listener, so all dialog work is posted to uiHandler.
	 * The task and pending fields are cleared right away so that cancelling no longer applies.
	 * With metadata, the title becomes the item title, a blank line and the song title, and the
	 * listener and bitrate lines fill trackInfoShoutcast. Without metadata, only the item title
	 * and description are shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		currentTask = null;
		pendingTrack = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) builds a fresh one with a fresh cancel hook.
					removeDialog(3);
					String trackDescription;
					// The empty marker is compared by identity, so only the exact
					// TrackMetadata.empty() instance counts as "no metadata".
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							trackDescription = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else
						{
							trackDescription = item.title;
						}
						trackInfoTitle = trackDescription;
						String shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Records the uri as the latest checked live stream, so reopening its info
					// does not fetch again.
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The framework calls this on every showDialog, so dialog 2 is refilled from the fields each
	 * time and dialog 3 starts a new fetch each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case 2:
			{
				// Each section's heading, divider line and text are shown together when the field
				// has content, and hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						textView.setText(titleText);
					}
					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (trackInfoArtistHeading != null)
						{
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistLine != null)
						{
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistText != null)
						{
							trackInfoArtistText.setText(trackInfoArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoArtistHeading != null)
						{
							trackInfoArtistHeading.setVisibility(View.GONE);
						}
						if (trackInfoArtistLine != null)
						{
							trackInfoArtistLine.setVisibility(View.GONE);
						}
						if (trackInfoArtistText != null)
						{
							trackInfoArtistText.setVisibility(View.GONE);
						}
					}
					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (trackInfoAlbumHeading != null)
						{
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumLine != null)
						{
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumText != null)
						{
							trackInfoAlbumText.setText(trackInfoAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoAlbumHeading != null)
						{
							trackInfoAlbumHeading.setVisibility(View.GONE);
						}
						if (trackInfoAlbumLine != null)
						{
							trackInfoAlbumLine.setVisibility(View.GONE);
						}
						if (trackInfoAlbumText != null)
						{
							trackInfoAlbumText.setVisibility(View.GONE);
						}
					}
					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (trackInfoYearHeading != null)
						{
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearLine != null)
						{
							trackInfoYearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearText != null)
						{
							trackInfoYearText.setText(trackInfoYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoYearHeading != null)
						{
							trackInfoYearHeading.setVisibility(View.GONE);
						}
						if (trackInfoYearLine != null)
						{
							trackInfoYearLine.setVisibility(View.GONE);
						}
						if (trackInfoYearText != null)
						{
							trackInfoYearText.setVisibility(View.GONE);
						}
					}
					View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (trackInfoShoutcastHeading != null)
						{
							trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastLine != null)
						{
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastText != null)
						{
							trackInfoShoutcastText.setText(trackInfoShoutcast);
							trackInfoShoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoShoutcastHeading != null)
						{
							trackInfoShoutcastHeading.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastLine != null)
						{
							trackInfoShoutcastLine.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastText != null)
						{
							trackInfoShoutcastText.setVisibility(View.GONE);
						}
					}
					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (trackInfoDescriptionHeading != null)
						{
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionLine != null)
						{
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionText != null)
						{
							trackInfoDescriptionText.setText(trackInfoDescription);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling earlier would be clamped to the old content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (trackInfoDescriptionHeading != null)
						{
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionLine != null)
						{
							trackInfoDescriptionLine.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionText != null)
						{
							trackInfoDescriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			// Live streams use MetadataTask, but only for a uri not already recorded; a repeat
			// shows empty metadata at once. Other items read tags from an asset descriptor or from
			// the stream uri. The task's listener later calls showTrackInfo.
			case 3:
				if (pendingTrack != null)
				{
					final AudioItem item = pendingTrack;
					if (item.type.isLiveStream())
					{
						if (hasNewBadHtml(item.uri))
						{
							pendingTrack = item;
							Radio134882MetadataListener listener = new Radio134882MetadataListener(this, item);
							MetadataTask task = new MetadataTask(listener);
							currentTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrack = item;
						Radio134882TrackInfoListener listener = new Radio134882TrackInfoListener(this, item);
						if (item.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							currentTask = task;
							try
							{
								String assetPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "Radio134882/radio_playlist_13" and uri "a.mp3"
								// give the asset path "Radio134882/radio_playlist_13/a.mp3". A
								// null or empty folder leaves the uri as is.
								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// Error opening file
								e.printStackTrace();
								// When opening fails, the state is cleared before posting the
								// tag-less fallback, so a cancel afterwards finds no task.
								currentTask = null;
								pendingTrack = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Radio134882TrackInfoWithoutTags(this, item));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							currentTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to look up, so the failure runnable
					// is posted instead.
					if (uiHandler != null)
					{
						uiHandler.post(new Radio134882TrackInfoFailure(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The inflated view is kept in trackInfoView because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset. Both OK and cancel clear showingTrackInfo, so
	 * recreation does not reopen it.
	 */
	private Dialog onCreateTrackInfoDialog(int dialogId)
	{
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
	}

	/**
	 * Cancelling the wait dialog cancels the running task, forgets the pending item and discards
	 * the dialog. A cancel with no task leaves everything as it is.
	 */
	private Dialog onCreateCollectingInfoDialog(int dialogId)
	{
		Dialog collectingInfoDialog = null;
		ProgressDialog wait = new ProgressDialog(this);
		collectingInfoDialog = wait;
		wait.setMessage(getString(R.string.getting_track_info));
		wait.setIndeterminate(true);
		wait.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (currentTask != null)
				{
					currentTask.cancel(true);
					currentTask = null;
					pendingTrack = null;
					removeDialog(3);
				}
			}
		});
		return collectingInfoDialog;
	}

	/**
	 * Dialog 2 is the track info and dialog 3 the progress wait; any other id goes to the base
	 * class.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;
		switch (dialogId)
		{
			case 2:
				dialog = onCreateTrackInfoDialog(dialogId);
				break;
			case 3:
				dialog = onCreateCollectingInfoDialog(dialogId);
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public void onDestroy()
	{
		// The task is cancelled before super.onDestroy so it does not deliver results to a
		// destroyed screen.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View triggered)
	{
		if (triggered != null)
		{
			switch (triggered.getId())
			{
				// Play replaces the service's playlist with this one and starts at the current
				// index, or at 0 when there is no playlist.
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
						startService(intent);
						// Log analytic event
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case R.id.prev:
				{
					// Previous and next go through the service only while it plays this playlist.
					// Otherwise just the local current index moves and the rows redraw, without
					// starting playback.
					if (isServicePlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				case R.id.next:
				{
					if (isServicePlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the playlist's mode or
			// getPlaylistMode when there is none, and confirms with a toast.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist or
			// mode counts as OFF.
			case R.id.indicator_repeat:
				Playlist.RepeatMode playlistRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (playlistRepeatMode)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id encodes the playlist position;
	 * onContextItemSelected decodes both. Track info (group 6) is offered only for a non-null
	 * track, and ringtone only on devices with phone service.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A device counts as having phone service when no TelephonyManager is returned or its phone
	 * type is anything but NONE. Only a reported NONE blocks ringtones.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager pm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return pm == null || pm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no playlist position, so it goes to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int menuType = item.getGroupId();
		switch (menuType)
		{
			// The sound groups 1 to 3 each check their feature flag, then first secure
			// WRITE_SETTINGS through the settings screen, then storage through
			// setSoundAfterPermission. The same group number serves as the pending request code.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundAfterPermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundAfterPermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setSoundAfterPermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent chooserIntent = null;
					if (playlist != null)
					{
						AudioItem currentTrack = playlist.getItem(itemId);
						if (currentTrack != null)
						{
							String yourFanTitle;
							yourFanTitle = describeTrack(currentTrack);
							if (yourFanTitle.length() == 0)
							{
								yourFanTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, yourFanTitle);
							chooserIntent = shareIntent;
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (chooserIntent != null)
					{
						startActivity(chooserIntent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem trackInfoAudioItem = playlist.getItem(itemId);
					if (trackInfoAudioItem != null)
					{
						// Storing the item before showDialog(3) matters: onPrepareDialog reads
						// pendingTrack to choose and start the fetch.
						this.pendingTrack = trackInfoAudioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the track and play it once
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one and overwrite each other.
						int actionRequestCode = RequestCodes.next();
						Playlist cachePlaylist = playlist;
						String cacheTitle = item2.title;
						Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
						if (cachePlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134882_PlaylistManager.getIntentActionPrefix());
						if (cacheTitle != null && !cacheTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", cacheTitle);
						}
						// Along with the play request, the cache service receives a PendingIntent
						// that reloads PLAYLIST_FILE through the manager.
						Intent loadIntent = Radio134882_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0));
						PendingIntent cacheIntent = PendingIntent.getService(this, actionRequestCode,
								playIntent,
								0);
						if (cacheIntent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with the same autoplay PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(item2.uri, false, true, cacheIntent);
							}
							else
							{
								Intent cacheStartIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item2.uri);
								cacheStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
								cacheStartIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", cacheIntent);
								startService(cacheStartIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// Queues a download without autoplay, either by starting the cache service
						// or through the bound instance.
						if (audioCacheService == null)
						{
							Intent startService = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							startService.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item2.uri);
							startService.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
							startService(startService);
						}
						else
						{
							audioCacheService.queueDownload(item2.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedTrack = playlist.getItem(itemId);
					if (selectedTrack != null)
					{
						audioCacheService.cancelDownload(selectedTrack.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null)
				{
					// Pause and stop (groups 16 and 17) act only on the row that is current in the
					// service's copy of this playlist.
					boolean pausable = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (pausable)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean stoppable = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (stoppable)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// Resetting the currently playing row also rewinds the service. Any other row
					// only gets its stored cache progress set to 0, which needs a bound cache
					// service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem selectedTrack = playlist.getItem(itemId);
					if (selectedTrack != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selectedTrack.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCachedFile(selectedTrack.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every recognised group reports the item as handled, even when a guard above skipped the
		// action.
		return true;
	}

	/**
	 * Request codes 1 to 3 match the codes passed to requestPermissions in
	 * setSoundAfterPermission. The target row comes from pendingItemIndex, and the pending state
	 * is cleared on every path, including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean permissionsSet;
		switch (requestCode)
		{
			case 1:
				permissionsSet = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionsSet)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				permissionsSet = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionsSet)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				permissionsSet = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionsSet)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current
	 * playlist, apply the default repeat and shuffle modes, sync it to the service and redraw.
	 * LOADED also saves the file and refreshes now-playing. NOT_LOADED falls back to expanding the
	 * resources. ERROR with ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean queuesPlaying = true;
				// Computed before the playlist is replaced. It is true when a service is bound and
				// its playlist is null or matches the old local list, so the new list should go to
				// the service.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					queuesPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio134882_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();
					if (queuesPlaying)
					{
						// queuesPlaying is true only when audioService is non-null, so this
						// dereference follows that check.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAudioPlayer();
					isRadioPlayer();
					refreshNowPlaying();
					if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean queuesPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					queuesPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio134882_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (queuesPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516441.app520548.Radio134882.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
				if (errorMessage != null)
				{
					// The STATUS extra must be a PlaylistStatus constant name; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives both outcomes of SetRingtoneService; neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread. The
	 * activity field must be set before execute, since it is dereferenced directly. The loops
	 * check isCancelled each step, so onStop's cancel stops them early. The result tells
	 * onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio134882 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean keepTracks = CacheSettings.isCacheEnabled();
				boolean downloadTracks = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.empty() is compared when the service plays another playlist, so no
					// row here counts as the current track.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String cacheUri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(cacheUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
								if (cacheItem.cached)
								{
									// A cached entry loses its flag when caching is turned off or
									// its file is gone from disk.
									if (!(keepTracks && activity.cacheFileExists(cacheItem.fileName)))
									{
										// The file has expired
										activity.audioCacheService.setItemFlag(cacheUri, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download becomes cached if it can be kept, and
									// otherwise drops back to NONE.
									if (keepTracks && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(cacheUri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(cacheUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								// cacheState comes from the CacheItem obtained before the updates
								// above, so the branches below test the state as read.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadTracks && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentTrack))
								{
									activity.audioCacheService.setItemState(cacheUri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current track's state is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingThisPlaylist && currentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(cacheUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(cacheUri, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(cacheUri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the cached flags are reconciled; rows that need no
					// change skip the cacheChanged flag through continue.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String cacheUri = item.uri;
							if (activity.audioCacheService.isTracked(cacheUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
								if (cacheItem.cached)
								{
									if (keepTracks && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(cacheUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (keepTracks && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(cacheUri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(cacheUri, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Rows are redrawn only when something changed and the task was not cancelled.
			Boolean cacheChanged = (Boolean) result;
			if (!isCancelled() && cacheChanged && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every service broadcast unless the service holds this screen's playlist, so another
	 * list's playback leaves this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isServicePlaylist())
			{
				return;
			}
			if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; valueOf throws for any
				// other string.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
					}
					break;
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
					case Playing:
					{
						isAudioPlayer();
						isRadioPlayer();
						refreshNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;
					default:
						break;
				}
				// Every state change redraws the rows, so per-row playback indicators follow the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seek-bar layouts update both the bar and the text; radio controls without a bar
				// update only the text. A missing SEEK_POSITION counts as 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setElapsedText(TimeFormatter.format(position));
				}
				else
				{
					isRadioPlayer();
					int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlayingText();
				String yourFanTitle = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A non-empty text arriving while
				// stopped is blanked unless the title currently shows that placeholder.
				if (yourFanTitle == null || yourFanTitle.length() == 0)
				{
					yourFanTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					yourFanTitle = "";
				}
				setTrackTitle(yourFanTitle);
			}
			else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action))
			{
				// A service error replaces the title with its message; a broadcast without
				// ERROR_MESSAGE is ignored.
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
