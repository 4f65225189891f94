/*
 * Shows a list of audio tracks and drives their playback through AudioService. The activity binds
 * to the service in onStart, hands it the local Playlist and sends play, pause, stop, previous and
 * next actions as service intents. It updates its controls from the binder callback and from local
 * broadcasts sent by the audio service, the playlist manager and the ringtone service. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio134877_PlaylistManager, which passes it back through a static slot. Per-track context menu
 * entries set ringtones, share, manage cached downloads and open a track info dialog filled by
 * background tasks.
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
 * Activity that acts as the listener for the control buttons, for track row clicks and for per-row
 * context menus from PlaylistAdapter. Nearly all of its state is read and written on the main
 * thread; the one exception is CacheSyncTask.doInBackground.
 */
public class Radio134877
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so every instance of the activity shares one checker; only isParentReachable uses it.
   */
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
  /**
   * The six trackInfo strings hold the contents of the track info dialog (id 2). fillTrackInfo or
   * the saved-instance bundle fills them, and onPrepareDialog copies them into the views, hiding
   * any section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the track info dialog is up. The dialog's OK and cancel listeners clear it. It is
   * saved across recreation and, in onCreate, it sets the playlist load age to zero.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll offset of the info dialog's ScrollView. showTrackInfo resets it to 0,
   * onSaveInstanceState captures it, and onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can store it and onCreate can put it back.
   */
  private String statusText;
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification. The first of the service
   * connection or refreshPlaylistView that has both a playlist and a service consumes it and
   * starts track 0.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Records a refresh-animation request made before the refresh menu item existed;
   * onCreateOptionsMenu replays it once the item is found.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private boolean cacheBound;
  private CacheConnectionTask cacheBinding;
  private CacheSyncTask cacheTask;
  /**
   * pendingRequestCode and pendingTrackIndex carry a ringtone request (codes 1 to 3) and its track
   * across the asynchronous permission and settings flows; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * serviceBound becomes true only in onServiceConnected. serviceStarted is set before bindService
   * so that onStart does not bind a second time while the first bind is still in flight; onStop
   * clears both.
   */
  private boolean serviceBound;
  private boolean serviceStarted;
  private PlayerType playerMode = PlayerType.STREAM;
  private Playlist playlist;
  private Toast toast;
  /**
   * Both colors start from the constant set in the constructor, and applyToolbarTheme replaces
   * them.
   */
  private int textColor;
  private int accentColor;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private View trackInfoView;
  /**
   * Periodic toggler for the elapsed-time view, used as a paused indicator; its Runnable is
   * defined in the constructor.
   */
  private Blinker blinker;
  private Runnable progressUpdater;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  private TextView trackTitleView;
  private MenuItem refreshMenuItem;
  /**
   * Compared against a track URI in hasDifferentBadHtml; it is saved and restored under its own
   * bundle key.
   */
  volatile String lastBadHtml;
  /**
   * Item whose info is being fetched for dialog 3. When it is non-null in the saved bundle,
   * onCreate treats a fetch as in progress.
   */
  AudioItem pendingItem;
  /**
   * Running track info task. onDestroy and the progress dialog's cancel listener cancel it;
   * showTrackInfo drops the reference once a result arrives.
   */
  TrackInfoTask infoTask;
  /**
   * The four *Allowed flags decide which entries onCreateTrackContextMenu adds and whether
   * onContextItemSelected acts on them; the constructor turns on only sharing.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareMenuVisible;
  /**
   * Current blink phase: the blinker shows the time view when this is true and hides it when
   * false, then flips it.
   */
  private boolean titleVisible;
  /**
   * Created in the constructor, so it posts to the thread that built the activity, normally the
   * main thread.
   */
  private final Handler handler;
  private int screenRotation;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra. It takes precedence over
   * autoPlayPending and is reset to -1 once used.
   */
  private int autoPlayTrackIndex;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.getAccentColor, and the share
   * fallback text passes it to AppInfo.getAppName.
   */
  int themeId;
  
  /**
   * Sets the field defaults and builds the two service connections, the blink Runnable and the
   * progress Runnable, so all of them exist before onCreate runs.
   */
  public Radio134877()
  {
    this.toast = null;
    this.textColor = -536870913;
    this.accentColor = -536870913;
    this.serviceBound = false;
    this.serviceStarted = false;
    this.ringtoneAllowed = false;
    this.notificationAllowed = false;
    this.alarmAllowed = false;
    this.shareAllowed = true;
    this.shareMenuVisible = true;
    this.titleVisible = false;
    this.handler = new Handler();
    this.screenRotation = -1;
    this.autoPlayTrackIndex = -1;
    this.themeId = -1;
    this.audioConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        // The binder exposes the service through serviceRef; if get() yields null, every later
        // step in this callback is skipped by the null checks.
        Radio134877.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
        Radio134877.this.serviceBound = true;
        // Called first so the title, elapsed time and play/pause buttons reflect whatever the
        // service was already doing before the bind.
        Radio134877.this.updateNowPlaying();
        if ((Radio134877.this.audioService != null) && (Radio134877.this.isPlayingPlaylist()) && (Radio134877.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
          Radio134877.this.startBlinking();
        }
        if ((Radio134877.this.playlist != null) && (Radio134877.this.audioService != null))
        {
          Playlist servicePlaylist = Radio134877.this.audioService.getPlaylist();
          // A service with a non-empty playlist keeps it: when it matches the local list, the
          // activity adopts the service's object so current index and state stay live. A service
          // with a null or empty playlist is handed the local one instead.
          if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
          {
            if (Radio134877.this.playlist.matches(servicePlaylist))
            {
              Radio134877.this.playlist = servicePlaylist;
              Radio134877.this.audioService.playerType = 3;
              Radio134877.this.audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter)Radio134877.this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          else
          {
            Radio134877.this.audioService.setPlaylist(Radio134877.this.playlist);
            Radio134877.this.audioService.playerType = 3;
            Radio134877.this.audioService.setAutoStart(false);
          }
          // Computed after the possible swap above, so an adopted playlist counts as the same.
          boolean samePlaylist = Radio134877.this.playlist.matches(Radio134877.this.audioService.getPlaylist());
          // Playback starts only when the service is stopped, or is paused on a different
          // playlist, so an ongoing session on this list is never restarted. The early return also
          // clears autoPlayPending, so track 0 is not started on top of the requested index.
          if (Radio134877.this.autoPlayTrackIndex >= 0)
          {
            if ((Radio134877.this.audioService.isStopped()) || ((Radio134877.this.audioService.isPaused()) && (!samePlaylist))) {
              Radio134877.this.playTrack(Radio134877.this.autoPlayTrackIndex);
            }
            Radio134877.this.autoPlayTrackIndex = -1;
            Radio134877.this.autoPlayPending = false;
            return;
          }
          if (Radio134877.this.autoPlayPending)
          {
            if ((Radio134877.this.audioService.isStopped()) || ((Radio134877.this.audioService.isPaused()) && (!samePlaylist))) {
              Radio134877.this.playTrack(0);
            }
            Radio134877.this.autoPlayPending = false;
          }
        }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        Radio134877.this.serviceBound = false;
      }
    };
    // Connection for the cache service. On connect it selects the shared cache file and merges in,
    // then deletes, this activity's own file.
    this.cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        Radio134877.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
        Radio134877.this.cacheBound = true;
        Radio134877.this.audioCacheService.setCurrentFile("audio_cache.dat");
        Radio134877.this.audioCacheService.mergeAndDelete("Radio134877_cache.dat");
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        Radio134877.this.cacheBound = false;
        // Disconnection also drops the pending binding task reference.
        Radio134877.this.cacheBinding = null;
      }
    };
    // Toggles the visibility of the elapsed time while playback is paused
    this.blinker = new Blinker(new Runnable()
    {
      @Override
      public final void run()
      {
        // One phase per blinker tick. For example, a view shown at the first tick is hidden, then
        // shown again at the next tick, giving a flashing time while paused.
        if (Radio134877.this.currentTimeView != null)
        {
          if (Radio134877.this.titleVisible) {
            Radio134877.this.currentTimeView.setVisibility(View.VISIBLE);
          } else {
            Radio134877.this.currentTimeView.setVisibility(View.INVISIBLE);
          }
          Radio134877.this.titleVisible = !Radio134877.this.titleVisible;
        }
      }
    });
    // Refreshes the elapsed time once per second. It reposts itself only while the service reports
    // playing, so the chain ends by itself after a pause or stop. It posts on the seek bar when
    // one is known, otherwise on the time view.
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (Radio134877.this.audioService != null)
        {
          if (Radio134877.this.progressBar != null)
          {
            int position = Radio134877.this.audioService.getPosition();
            // A position of -1 means the service has none; the label falls back to 0:00.
            if (position != -1)
            {
              Radio134877.this.progressBar.setProgress(position);
              Radio134877.this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
              Radio134877.this.progressBar.setProgress(position);
              Radio134877.this.setCurrentTimeText("0:00");
            }
            if (Radio134877.this.audioService.isPlaying()) {
              Radio134877.this.progressBar.postDelayed(Radio134877.this.progressUpdater, 1000L);
            }
            return;
          }
          int position = Radio134877.this.audioService.getPosition();
          if (position != -1) {
            Radio134877.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Radio134877.this.setCurrentTimeText("0:00");
          }
          if (Radio134877.this.audioService.isPlaying()) {
            Radio134877.this.currentTimeView.postDelayed(Radio134877.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  /**
   * Applies the shuffle mode to the local playlist and to the service's playlist (possibly the
   * same object), stores the enum name under PLAYLIST_MODE with a synchronous commit, and shows
   * the message only when it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Same pattern as setShuffleMode, but the service receives the mode through setRepeatMode and
   * the name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * The pause button shows only when the service is playing and its playlist matches this one; in
   * every other case the play button shows. The views are looked up lazily and cached in fields.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingPlaylist();
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Attaches a PlaylistAdapter on first call, with this activity as context and both listeners;
   * later calls swap the playlist into the existing adapter. It then restores the saved scroll row
   * and runs any pending autoplay. Without a service, autoPlayPending stays set so the connection
   * callback can consume it.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio134877));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Same precedence and guard as in onServiceConnected: an explicit index wins over the launch
      // default of track 0, and a stopped service, or a service paused on another list, is
      // required.
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * True when the bound service is currently holding a playlist that matches the local one; most
   * UI updates and the broadcast receiver are gated on this.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }
  
  /**
   * A color of -1 means derive the text color from the toolbar theme attribute; if the attribute
   * does not resolve, textColor keeps its earlier value. accentColor is then the theme's secondary
   * color relative to textColor. The text color tints the play, pause and stop icons and colors
   * the title and time labels.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
        this.textColor = color;
      }
    }
    else
    {
      this.textColor = color;
    }
    this.accentColor = this.textColor;
    int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), this.textColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.textColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.textColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Reports true when no TelephonyManager is available; otherwise false only when the phone type
   * is PHONE_TYPE_NONE (0). setRingtone and the ringtone menu entry depend on this.
   */
  private boolean hasCellularPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return true;
    }
    return telephonyManager.getPhoneType() != 0;
  }
  
  /**
   * Reuses a single Toast, so rapid repeated messages replace the visible text instead of queuing
   * up. Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * Private preferences file that holds the persisted shuffle and repeat modes.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Receives a finished track info lookup. It clears the task and pending item at once, then posts
   * the UI work to the handler: it removes the progress dialog (3), fills the fields, resets the
   * scroll and shows the info dialog (2).
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio134877.this.removeDialog(3);
          Radio134877.this.fillTrackInfo(item, metadata);
          Radio134877.this.trackInfoScrollY = 0;
          Radio134877.this.showingTrackInfo = true;
          Radio134877.this.showDialog(2);
          Radio134877.this.hasDifferentBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * With metadata present, the title becomes the item title, two line separators and the song
   * title, and the stream section gets five lines: online or offline status, current and unique
   * listeners, peak listeners, max listeners and bitrate. Without metadata, only the item title is
   * kept and the stream section is empty, so onPrepareDialog hides it. Artist, album and year are
   * always blanked here.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String shoutcastText;
    // Compared by reference against the object returned by TrackMetadata.empty(), not by content.
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      // An empty song title leaves just the item title, for example "Station" instead of
      // "Station", blank line, "Song".
      this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Looks the time label up lazily and does nothing when the layout lacks it.
   */
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Stores the text before touching the view so the saved state holds it even without a title
   * view.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * False for a null URL; otherwise true unless the URL equals lastBadHtml. onPrepareDialog uses
   * it to decide whether a live stream's metadata is fetched.
   */
  private boolean hasDifferentBadHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * True only when the cache service is bound, the file name is non-empty and a file exists at the
   * path the service maps it to.
   */
  private boolean isItemCached(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * Compares against the string value of Environment.MEDIA_MOUNTED; read-only or absent storage
   * counts as not mounted.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Maps a RingtoneManager type to its display name: TYPE_ALARM (4) gives the alarm label,
   * TYPE_RINGTONE (1) the ringtone label, TYPE_NOTIFICATION (2) the notification label. Any other
   * value, for example 3, throws IllegalArgumentException with "Invalid type: 3".
   */
  private String getRingtoneTypeName(int type)
  {
    int resId;
    if (type != 4)
    {
      switch (type)
      {
      case RingtoneManager.TYPE_RINGTONE: 
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * Second step of the ringtone flow; request codes 1, 2 and 3 stand for ringtone, notification
   * and alarm. The pending pair is stored first so the asynchronous permission result can recover
   * the track. Without the storage permission it shows a rationale dialog or requests the
   * permission directly and returns with the pair still pending; with it, the sound is set and the
   * pair is cleared.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              // Uses the field, not the parameter, as the request code, so the value is read when
              // the user taps OK.
              ActivityCompat.requestPermissions(Radio134877.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio134877.this.pendingRequestCode);
              return;
            default: 
              Radio134877.this.pendingRequestCode = -1;
              Radio134877.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio134877.this.pendingRequestCode = -1;
            Radio134877.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // onRequestPermissionsResult receives this code and finishes the job.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1: 
      setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * First step when the system refuses setting writes. After confirmation it opens the system
   * write-settings screen for this package with request code 50, which onActivityResult checks to
   * resume the flow. Declining or cancelling clears the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
          Radio134877.this.startActivityForResult(intent, 50);
          return;
        default: 
          Radio134877.this.pendingRequestCode = -1;
          Radio134877.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio134877.this.pendingRequestCode = -1;
        Radio134877.this.pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Validates in order: storage mounted, playlist present, valid index, not a live stream, and a
   * phone radio when the type is TYPE_RINGTONE (1). Each failure shows a long toast and stops. On
   * success, SetRingtoneService receives the item, the playlist folder and the type; its result
   * comes back as a local broadcast.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (this.playlist.isValidIndex(trackIndex)) {
      item = this.playlist.getItem(trackIndex);
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasCellularPhone()) && (ringtoneType == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }
  
  /**
   * Moves the local cursor first so the list highlights the row even without a service. It
   * proceeds only if the adapter has an item at that index and a service exists. It then hands the
   * playlist over and sends the play action with the index. Nulling trackTitleView makes
   * updateNowPlaying rewrite the title.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
      startService(intent);
      this.trackTitleView = null;
      // Before the first connection, the same intent is bound so the connection callback can
      // refresh the screen; otherwise the refresh happens at once.
      if (!this.serviceBound)
      {
        this.serviceStarted = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlaying();
    }
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist. A bare playlist carrying folder, modes and
   * id is placed in the manager's static slot before the service starts, and the intent names the
   * four resource arrays and the JSON file to save to. The refresh animation started here stops
   * when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134877_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio134877/radio_playlist_11";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio134877_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134877_track_files);
    intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134877_track_titles);
    intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134877_track_descriptions);
    intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134877_track_types);
    intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134877_playlist.json");
    intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Evaluates to "radio_event".
   */
  private static String getEventPrefix()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Begins from SEQUENTIAL; the playlist, then the service, are consulted only when that starting
   * value is null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
   * playlist's playback state name and current index, into this activity's own preferences.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Scrolls to the row stored by saveListState, or to row 0 when none was stored.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int i = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(i);
      }
    }
  }
  
  /**
   * Hands a freshly loaded playlist to the service while keeping its current track. If the service
   * holds a different playlist object that still matches the new one, the service's current item
   * is carried over. The service's own index is used when it points at that item; otherwise the
   * item is looked up by value, then by URI. If the service's playlist matches neither, the method
   * returns and leaves the service untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        if (!servicePlaylist.equals(this.playlist))
        {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service index is 4 but row 4 is no longer the item being played; the item
          // is found at 7 in the new list, so the new list's index becomes 7. If it is not found,
          // the index stays -1 and is not applied.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the live playback state so rows show playing or paused correctly.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  /**
   * Stopping the blinker mid-phase could leave the time hidden, so the view is forced visible. If
   * the view was never looked up, the blinker keeps running.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  /**
   * Looks up the seek bar lazily, zeroes it and sets the label to 0:00.
   */
  private void resetProgress()
  {
    if (this.progressBar == null) {
      this.progressBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.progressBar != null) {
      this.progressBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Before API 23 no runtime grant exists for writing system settings, so the check passes.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * If the refresh menu item does not exist yet, the request is parked in progressWhenReady for
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    boolean bool = true;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      bool = false;
    }
    this.progressWhenReady = bool;
  }
  
  /**
   * Also clears any parked request so a later menu creation does not restart the animation.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }
  
  /**
   * Does nothing unless the service is playing this playlist. The title is written only when the
   * cached title view reference is null, which playTrack and onStop arrange. Any pending progress
   * tick is removed before one is posted, so only one one-second chain runs at a time.
   */
  private void updateNowPlaying()
  {
    if ((this.audioService != null) && (isPlayingPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
          this.currentTimeView.removeCallbacks(this.progressUpdater);
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * The playlist is placed in the manager's static slot before the SAVE intent starts, because the
   * manager takes it from there.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.action.SAVE", null, this, Radio134877_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134877_playlist.json");
    Radio134877_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * Builds the share or now-playing text. Example: title "Song", artist "A", no album, year "1999"
   * gives "Song (A, 1999)". Album "B" with year but no artist gives "Song (B, 1999)", and a year
   * alone gives "Song (1999)". A remote item also gets its URI after a space, and an item with no
   * title yields just its URI. Non-empty text is wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    // Callers fall back to a default text when nothing is known about the item
    if (text.length() == 0) {
      return "";
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * The same click listener serves both OK and Cancel and tells them apart by the which argument;
   * back or touching outside goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Negative indexes, which the adapter may report for no row, are ignored.
   */
  @Override
  public final void onTrackClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventPrefix();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the track index; onContextItemSelected decodes both. The ringtone entry also
   * needs a phone radio.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasCellularPhone())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Decodes the group id into an action and the item id into a track index, then returns true for
   * every group handled here, even when a guard skips the work.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Storing pendingItem before showDialog(3) matters: onPrepareDialog for the progress dialog
    // reads it to choose and start the lookup task.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          this.pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    // Groups 1 to 3: if the app can write system settings, the storage permission step comes next;
    // otherwise the write-settings screen is requested first, and the flow resumes from
    // onActivityResult.
    switch (groupId)
    {
    case 1: 
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      return true;
    case 2: 
      if (this.notificationAllowed)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      return true;
    case 3: 
      if (this.alarmAllowed)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      return true;
    // Shares the track's now-playing text, or the app name in the listening_to string when that
    // text is empty.
    case 4: 
      if (this.shareAllowed)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            String text = getNowPlayingText(selected);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      return true;
    // Downloads the track and then plays it. The play intent carries the index, player type,
    // playlist id, manager prefix, title, and a PendingIntent that reloads the saved playlist.
    // Both PendingIntents take fresh request codes from RequestCodes.next, so they never replace
    // each other. A bound cache service gets the download directly; otherwise a DOWNLOAD intent
    // starts the service.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
        {
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134877_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
          }
          Intent loadIntent = Radio134877_PlaylistManager.buildLoadIntent(this, "Radio134877_playlist.json");
          playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(selected.uri, false, true, service);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      return true;
    // Queues the download without autoplay. The bound service is used when available, otherwise a
    // DOWNLOAD intent with AUTOPLAY false.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
          this.audioCacheService.queueDownload(selected.uri);
        }
      }
      return true;
    // Cancelling needs the bound cache service; without it nothing happens.
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          this.audioCacheService.cancelDownload(selected.uri);
        }
      }
      return true;
    case 14: 
    case 15: 
      playTrack(itemId);
      getEventPrefix();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop apply only when the chosen row is the current track of the playlist the
    // service is playing, so a menu on another row cannot stop the current playback.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    // Resets the saved position. For the current track of the service's playlist, the player
    // position and the cached progress are both reset; for other rows, only the cached progress,
    // and only while the cache service is bound. The list refreshes only if something changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          this.audioService.resetPosition();
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    // Deletes the cached copy, through the bound service when present or a DELETE intent
    // otherwise.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            return true;
          }
          this.audioCacheService.deleteCachedFile(selected.uri);
        }
      }
      return true;
    default: 
      return super.onContextItemSelected(menuItem);
    }
  }
  
  /**
   * Code 50 comes back from the write-settings screen, and the user may return without granting,
   * so the permission is checked again. If granted and a request is pending, the flow continues at
   * the storage permission step; if not, the pending pair is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Builds the controls and list, restores saved state, reads the autoplay extras, then loads or
   * builds the playlist. Finally it sets the volume stream, loads the ad, records the rotation and
   * applies the toolbar colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio134877_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep their own ids and the lookups below can
      // find them.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler; the following calls dereference it without a null
    // check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1) {
      this.themeId = AppInfo.getAccentColor(this);
    }
    boolean gettingTrackInfo;
    if (savedInstanceState != null)
    {
      // A saved pendingItem means a lookup was running, so it counts as getting track info even
      // when the dialog was not yet showing.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Autoplay is only for a fresh launch; recreation and notification launches leave the current
    // playback alone.
    this.autoPlayPending = (savedInstanceState == null) && (!fromNotification);
    // If the manager is not already loading, an expandable playlist is loaded from its JSON file.
    // The age limit is 86400000 ms (24 hours), or 0 while a track info dialog is showing or being
    // fetched. A non-expandable playlist is built synchronously from the resource arrays and shown
    // at once.
    if (!Radio134877_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio134877_track_types, R.array.Radio134877_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        long maxAge = (!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.action.LOAD", null, this, Radio134877_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134877_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134877/radio_playlist_11";
        Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Radio134877_track_files, R.array.Radio134877_track_titles, R.array.Radio134877_track_descriptions, R.array.Radio134877_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        this.playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is already busy, typically after recreation. On a fresh create the expandable
      // flags are recomputed, and an ongoing expansion restarts the refresh animation. The result
      // arrives through the receiver registered in onStart.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio134877_track_types, R.array.Radio134877_track_files);
      }
      if (Radio134877_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.screenRotation = defaultDisplay.getRotation();
    }
    applyToolbarTheme(-1);
  }
  
  /**
   * cancel(true) may interrupt the task thread; references are dropped so late callbacks find no
   * pending item.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Saves the scroll row and playback snapshot whenever the activity leaves the foreground.
    saveListState();
    this.retainingInstance = false;
  }
  
  /**
   * Codes 1 to 3 match those used in setSoundWithPermission; the sound is set only when the first
   * result is PERMISSION_GRANTED (0). The pending pair is cleared in every case, including codes
   * passed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
    }
  }
  
  /**
   * Reads the player type, then binds once, guarded by both flags so a bind still in flight is not
   * repeated. Each receiver is registered only when its field is null; onStop unregisters and
   * nulls them, which keeps registration and unregistration paired.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceStarted))
    {
      this.serviceStarted = true;
      Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Refreshes the controls at once for an already-bound service, since no binder callback will
    // arrive for it.
    updateNowPlaying();
  }
  
  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync and
   * unbinds, resetting both flags so onStart binds again. The progress updater is removed from
   * both views because it may have been posted on either.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio134877_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarted = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressUpdater);
    }
    if (this.progressBar != null) {
      this.progressBar.removeCallbacks(this.progressUpdater);
    }
    // Nulling the title view forces updateNowPlaying to rewrite the title after restart; the
    // progress bar is looked up again when needed.
    this.trackTitleView = null;
    this.progressBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * Share is shown as an action with SHOW_AS_ACTION_ALWAYS (2) and its icon when enabled,
   * otherwise removed. The refresh item is kept only when needRefreshAction is set, and a parked
   * animation request is replayed once it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Handled items return true. For unhandled ones, and for the shuffle items whose handled flag
   * stays false, super.onOptionsItemSelected is also called.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // Saves the list position before expanding, since the expanded playlist is shown through
      // refreshPlaylistView, which restores it.
      saveListState();
      expandPlaylist();
      getEventPrefix();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      // Prefers the service's now-playing text, skipping the no_track placeholder, and appends the
      // URI for remote items. Without a service track, it falls back to the playlist's current
      // item, then to the app name.
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Marks that the activity is being recreated with a retained instance; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Everything onCreate reads back is written here. The scroll offset is read from the live dialog
   * only while it is showing; otherwise the key is absent and onCreate defaults it to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Dialog 2 inflates the info layout into trackInfoView, so onPrepareDialog and
   * onSaveInstanceState can reach its views; OK and cancel both mark it closed. Dialog 3 is an
   * indeterminate progress dialog whose cancel stops the lookup and removes the dialog, so the
   * next showDialog(3) rebuilds it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio134877.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio134877.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Radio134877.this.infoTask != null)
          {
            Radio134877.this.infoTask.cancel(true);
            Radio134877.this.infoTask = null;
            Radio134877.this.pendingItem = null;
            Radio134877.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Runs before each showing. For dialog 2 it fills the title, with a placeholder when empty, and
   * the five sections, hiding heading, rule and text when a value is empty. For dialog 3 it starts
   * the lookup suited to the pending item; results come back through showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text is laid out; scrolling earlier
            // would be clamped to the old content height.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio134877.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
        return;
      }
    }
    else if (id == 3)
    {
      AudioItem item = this.pendingItem;
      if (item != null)
      {
        // Live streams fetch station metadata unless their URL equals lastBadHtml; in that case
        // the dialog shows at once with empty metadata.
        if (item.type.isLiveStream())
        {
          if (hasDifferentBadHtml(item.uri))
          {
            this.pendingItem = item;
            Radio134877MetadataListener callback = new Radio134877MetadataListener(this, item);
            MetadataTask task = new MetadataTask(callback);
            this.infoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        this.pendingItem = item;
        Radio134877TrackInfoListener callback = new Radio134877TrackInfoListener(this, item);
        // Assets are read through a file descriptor from the APK assets, other items through a
        // stream task.
        if (item.isAsset())
        {
          AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
          this.infoTask = task;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder "Radio134877/radio_playlist_11" and uri "a.mp3" give
            // "Radio134877/radio_playlist_11/a.mp3"; a null or empty folder uses the uri alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the lookup state is cleared and a Runnable is posted
            // that shows the info without tags.
            e.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Radio134877TrackInfoWithoutTags(this, item));
            }
            return;
          }
        }
        StreamInfoTask task = new StreamInfoTask(callback);
        this.infoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, for example when the dialog is re-prepared after the item was
      // cleared, a failure Runnable is posted.
      if (this.handler != null) {
        this.handler.post(new Radio134877TrackInfoFailure(this));
      }
    }
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio134877_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return helper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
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
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * A background of -1 leaves the controls' background unchanged. The foreground goes to
   * applyToolbarTheme, where -1 means resolve it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }
  
  /**
   * Play sends the playlist's current index, or 0 when there is no playlist. Previous and next go
   * to the service when it is playing this playlist; otherwise only the local cursor moves and the
   * list redraws.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int i = view.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventPrefix();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
      if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (i == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode counts
      // as OFF.
      Playlist.RepeatMode repeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Reacts to audio service broadcasts only while the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio134877.this.isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
        intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
        // valueOf throws on a missing or unknown state name, so the service must send an exact
        // PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (Radio134877.this.audioService != null) {
            Radio134877.this.setTrackTitle(Radio134877.this.audioService.getNowPlayingText());
          }
          Radio134877.this.updatePlayPauseButtons(true);
          Radio134877.this.stopBlinking();
          if (Radio134877.this.progressBar != null) {
            Radio134877.this.progressBar.setProgress(0);
          }
          Radio134877.this.setCurrentTimeText("0:00");
          break;
        case Stopped: 
          Radio134877.this.resetProgress();
          Radio134877.this.updatePlayPauseButtons(false);
          Radio134877.this.stopBlinking();
          // On stop the title is cleared unless it already shows the no_track text.
          if ((Radio134877.this.statusText != null) && (!Radio134877.this.statusText.equals(Radio134877.this.getString(R.string.no_track)))) {
            Radio134877.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Radio134877.this.updateNowPlaying();
          Radio134877.this.updatePlayPauseButtons(true);
          Radio134877.this.stopBlinking();
          break;
        case Paused: 
          Radio134877.this.updatePlayPauseButtons(false);
          Radio134877.this.startBlinking();
          break;
        default: 
          break;
        }
        // Every state change redraws the list so rows can show the new playback state.
        RecyclerView.Adapter adapter = Radio134877.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Without a SEEK_POSITION extra the position is 0, shown as 0:00.
      if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio134877.this.progressBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
          Radio134877.this.progressBar.setProgress(position);
          Radio134877.this.setCurrentTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
        Radio134877.this.setCurrentTimeText(TimeFormatter.format(position));
        return;
      }
      // An empty text becomes the no_track label. When the service is stopped and the title shows
      // something else, the new text is blanked so a stale title does not reappear after stop.
      if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Radio134877.this.audioService != null) && (Radio134877.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio134877.this.statusText != null) && (!Radio134877.this.statusText.equals(Radio134877.this.getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = Radio134877.this.getString(R.string.no_track);
        }
        Radio134877.this.setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED has no effect here; an ERROR broadcast shows its message in the title line
      // when one is present.
      if ((!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Radio134877.this.setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Applies playlists produced by the manager. Loaded and expanded playlists are adopted with
   * repeat OFF and the current shuffle mode, synced into the service and shown; a loaded one is
   * also saved back to file. PLAYLIST_NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before this.playlist is replaced, so the comparison is with the old playlist: a
        // service holding some other playlist is not switched over.
        if ((Radio134877.this.audioService == null) || ((Radio134877.this.audioService.getPlaylist() != null) && (!Radio134877.this.audioService.getPlaylist().matches(Radio134877.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio134877.this.getShuffleMode();
        Playlist loaded = Radio134877_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          Radio134877.this.playlist = loaded;
          Radio134877.this.playlist.repeatMode = repeatMode;
          Radio134877.this.playlist.shuffleMode = shuffleMode;
          Radio134877.this.syncServicePlaylist(Radio134877.this.playlist);
          Radio134877.this.refreshPlaylistView();
          Radio134877.this.savePlaylist();
          if (updateService)
          {
            // updateService is true only when audioService was non-null, so this dereference
            // follows from the check above.
            Radio134877.this.audioService.setPlaylist(Radio134877.this.playlist);
            Radio134877.this.audioService.playerType = 3;
          }
          Radio134877.this.updateNowPlaying();
          // The blinker restarts when the service is paused on this playlist.
          if ((Radio134877.this.audioService != null) && (Radio134877.this.isPlayingPlaylist()) && (Radio134877.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Radio134877.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio134877.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio134877.this.audioService == null) || ((Radio134877.this.audioService.getPlaylist() != null) && (!Radio134877.this.audioService.getPlaylist().matches(Radio134877.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio134877.this.getShuffleMode();
        Playlist expanded = Radio134877_PlaylistManager.getLoadedPlaylist();
        if (expanded != null)
        {
          Radio134877.this.playlist = expanded;
          Radio134877.this.playlist.repeatMode = repeatMode;
          Radio134877.this.playlist.shuffleMode = shuffleMode;
          Radio134877.this.syncServicePlaylist(Radio134877.this.playlist);
          Radio134877.this.refreshPlaylistView();
          if (updateService)
          {
            Radio134877.this.audioService.setPlaylist(Radio134877.this.playlist);
            Radio134877.this.audioService.playerType = 3;
          }
        }
        // The animation stops even when no expanded playlist was returned.
        Radio134877.this.stopRefreshAnimation();
        return;
      }
      // An ERROR broadcast with status ERROR_EXPANDING ends the refresh animation; other statuses,
      // and PLAYLIST_SAVED, leave the screen as it is.
      if ((!"com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev516441.app520548.Radio134877.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING: 
            Radio134877.this.stopRefreshAnimation();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Recognizes the success and error broadcasts from SetRingtoneService; neither changes the
   * screen here.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  /**
   * Reconciles the cache service's records for each track with the files on disk and with the
   * current playback state, off the main thread. It returns whether any record changed, and
   * onPostExecute redraws the list on the main thread only then. Cancellation is checked before
   * each track.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio134877 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, the tracks are compared against
          // AudioItem.empty() instead of the service's item.
          AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem track = this.activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (this.activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A record flagged as cached loses its flag when caching is off or the file is
                // gone. A DOWNLOADED record without the flag gains it if the file exists,
                // otherwise it falls back to NONE.
                if (cacheItem.cached)
                {
                  if (!(cacheEnabled && this.activity.isItemCached(cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && this.activity.isItemCached(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable non-live tracks are queued again. A
                // record left in PLAYING or STREAMING that is no longer the current track becomes
                // STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                    this.activity.audioCacheService.queueDownload(track.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged otherwise.
              if ((playingThisPlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.audioCacheService.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file reconciliation runs; playback states are left as they
          // are.
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem track = this.activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (this.activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if (cacheEnabled && this.activity.isItemCached(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && this.activity.isItemCached(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // The Boolean from doInBackground is unboxed here; a cancelled task skips the redraw.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
