/*
 * Runs a radio-style playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and controls playback in a bound AudioService by starting it with play, pause, stop, next and
 * previous intents. Loading and expanding the playlist happen in the playlist manager service,
 * which returns the result through its static current-playlist slot and local broadcasts;
 * PlaylistManagerReceiver installs that result, syncs it with the service and refreshes the list.
 * AudioServiceReceiver updates the title, the time text and the play/pause buttons from playback
 * broadcasts, but only while this activity's playlist matches the service's. Per-track context
 * menu entries put the action in the group id and the track index in the item id, and lead to
 * track info dialogs, cache downloads, or setting a track as a sound after permission checks.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them.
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

public class Radio263860 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

  // Activity results & tags
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Extra key for the track index in play intents; playTrack, the play button and the
   * download-and-play PendingIntent all send it.
   */
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev516441.app520548.extra.TRACK_INDEX";

  // Context menus
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * Groups 1, 2 and 3 also act as permission request codes: requestSetSound passes the group to
   * requestPermissions and onRequestPermissionsResult switches on it, so these values must stay
   * distinct from other request codes handled there.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_PLAY_TRACK = 14;
  private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
  private static final int MENU_GROUP_DELETE_FILE = 19;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET = 18;

  // Dialogs
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Dialog ids for showDialog; the progress dialog starts the metadata lookup in onPrepareDialog,
   * and DIALOG_TRACK_INFO shows its result.
   */
  static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must change on
   * both sides together.
   */
  private static final String GET_TRACK_INFO = "GettingTrackInfo";
  private static final String BAD_7_HTML = "LastBad7Html";
  private static final String INFO_SHOWN = "ShowingTrackInfo";
  private static final String INFO_TITLE = "TrackInfoTitle";
  private static final String INFO_ALBUM = "TrackInfoAlbum";
  private static final String INFO_ARTIST = "TrackInfoArtist";
  private static final String INFO_YEAR = "TrackInfoYear";
  private static final String INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String INFO_SCROLLY = "TrackInfoScrollY";
  private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";

  private static boolean enabled = true;
  private static ParentChecker activityHelper = new ParentChecker();

  /**
   * -1 means not yet resolved; onCreate fills it once, and the share paths pass it to
   * AppInfo.getAppName when there is no track text to share.
   */
  int appNameRes = -1;
  private int toolbarColor;

  // Pending ringtone request
  private int pendingType = -1;
  /**
   * pendingType and pendingIndex hold a sound request while it waits on a permission or the
   * settings screen; -1 in either means none, and the flow resets both when it completes or is
   * declined.
   */
  private int pendingIndex = -1;

  // Preferences
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Set up in onCreate; refreshList and the receivers reach the adapter through recycler, and
   * layoutManager is used to save and restore the scroll position.
   */
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  // Playlist
  private String statusText;
  private Toast toast = null;
  /**
   * The playlist on screen; onServiceConnected may swap in the service's matching instance and
   * PlaylistManagerReceiver swaps in newly loaded ones, so a saved reference to it can go stale.
   */
  private Playlist playlist;
  private int trackColor = 0xdfffffff;
  private int trackColorAlt = 0xdfffffff;

  // ============= Audio ============================================================================================================================================================

  private boolean serviceBound = false;
  /**
   * bindRequested keeps onStart from calling bindService again while a bind is pending; onStop
   * clears both flags after unbinding.
   */
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * These switches decide which context menu entries are added and whether their selections act;
   * with these initial values, share is the only one of the sound and share entries that is
   * enabled.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  @SuppressWarnings("FieldCanBeLocal") private ImageButton stopButton;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean blinkOn = false;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Created by a field initializer on the main thread, so runnables posted to it (lookup results
   * and fallbacks) run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Binds to AudioService; on connect it reconciles the two playlists, refreshes the display and
   * then handles any pending auto-play request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Update UI
      updateNowPlaying();
      // Reconnecting to a paused service that is playing this list resumes the blinking time
      // display.
      if (audioService != null) {
        if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        // A service without a playlist adopts this one; a service already holding a matching
        // playlist wins instead, and the activity and adapter switch to the service's instance so
        // both share its current index and state.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Play the requested track, or the first one when auto-play is set
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // idle is true when nothing plays or when a different playlist is paused; a paused copy of
        // this same playlist is not restarted by auto-play.
        boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
        // An AutoPlayTrack index from the launching intent takes priority over autoPlayFirst; both
        // flags are cleared whether or not playback started.
        if (autoPlayIndex >= 0) {
          if (idle) {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          if (idle) {
            playTrack(0);
          }
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };
  /**
   * autoPlayIndex comes from the AutoPlayTrack extra, with -1 meaning none; autoPlayFirst is true
   * only for a fresh start not opened from the notification. onServiceConnected or refreshList
   * consumes them, whichever runs with both the service and the playlist available.
   */
  private int autoPlayIndex = -1;
  private boolean autoPlayFirst;

  /**
   * Chooses between loading the playlist through the playlist manager and building it straight
   * from resources; it also controls the save in onStop and the ad refresh in onRestart.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;

  // Actionbar menu items
  private MenuItem refreshItem;
  /**
   * startProgressWhenReady remembers a refresh indicator request made before the options menu
   * existed; needRefreshAction decides whether the refresh item stays in the menu. Both are saved
   * across rotation.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  // Track Info
  boolean showingTrackInfo;
  /**
   * Track info dialog fields, filled by showTrackInfo and saved across rotation so the dialog can
   * be refilled with the same text and scroll offset.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * trackInfoItem is the track whose info is being fetched and trackInfoTask the running fetch;
   * the progress dialog's cancel listener and onDestroy cancel it.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  int trackInfoScroll;
  /**
   * isNewHtml compares stream uris with lastBadHtml; a live stream whose uri equals it gets empty
   * metadata in onPrepareDialog instead of a new lookup.
   */
  volatile String lastBadHtml;
  /**
   * Created once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; null
   * until the info dialog has been created.
   */
  private View trackInfoView;

  // Toggles the time display while paused
  private Blinker blinker = new Blinker(new Runnable() {
    // Each run flips the time text between visible and invisible; after blinker.stop, callers set
    // VISIBLE explicitly because the last flip may have left it hidden.
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  // Seek
  private Runnable progressRunnable = new Runnable() {
    // Updates the position once and reposts itself 1000 ms later only while the service is still
    // playing, so the loop ends by itself on pause or stop; onStop removes any pending post. A
    // position of -1 shows 0:00.
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        final int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      } else {
        // Without a seek bar the same loop runs on the time view; setTimeText above has already
        // looked it up.
        final int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(this, 1000);
        }
      }
    }
  };
  /**
   * On disconnect both the bound flag and the binding task are cleared so a later bind starts
   * over.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // setCurrentFile is called before mergeAndDelete, so the merge runs with the current file
      // already chosen.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Radio263860_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheBinding = null;
    }
  };
  /**
   * cacheService stays null until cacheConnection connects; download and delete paths then start
   * AudioCacheService with intents instead, and downloadExists returns false.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheConnectionTask cacheBinding;
  private CacheSyncTask cacheSyncTask;

  /**
   * Builds share text from the title followed by the non-empty album, artist and year in
   * parentheses, joined by ", ". For example title "Song", empty album, artist "Band" and year
   * "1999" gives "Song (Band, 1999)". A remote item then gets a space and its uri appended.
   * Without a title only the uri is used, and the result is passed through the listening_to string
   * in every case, including a null item.
   */
  private String describeTrack(AudioItem current) {
    String trackName = "";
    if (current != null) {
      if (current.title != null && current.title.length() > 0) {
        String album = current.album;
        String artist = current.artist;
        String year = current.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          trackName = current.title + " (";
          if (hasAlbum) {
            trackName += album;
            if (hasArtist) {
              trackName += ", " + artist;
            }
            if (hasYear) {
              trackName += ", " + year;
            }
          } else if (hasArtist) {
            trackName += artist;
            if (hasYear) {
              trackName += ", " + year;
            }
          } else if (hasYear) {
            trackName += year;
          }
          trackName += ")";
        } else {
          trackName = current.title;
        }
        if (current.isRemote()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += current.uri;
        }
      } else if (current.uri != null && current.uri.length() > 0) {
        trackName = current.uri;
      }
    }
    trackName = getString(R.string.listening_to, trackName);
    return trackName;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * vibrant -1 keeps the current control bar color; muted goes to applyColors, where -1 falls back
   * to the toolbar theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrant, int muted) {
    if (vibrant != -1) {
      toolbarColor = vibrant;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(muted);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // ============= Initialization =========================================================================================================================================================

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts from the audio, ringtone and playlist manager services arrive through this
    // manager; the receivers are registered in onStart.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio263860_activity_title);

    // The control bar is a ViewStub filled with radio_controls; NO_ID lets the inflated root keep
    // its own id instead of taking the stub's, and the stub is hidden if inflation returns
    // nothing.
    final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Buttons are cached in fields; updatePlayPause repeats the same lookups, so it also works if
    // it runs while these are still null.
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

    // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so it
    // need not request a layout of its parent on each change.
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (appNameRes == -1) {
      appNameRes = AppInfo.getAccentColor(this);
    }

    boolean trackInfoShown = false;
    // A non-null saved trackInfoItem means a lookup was running at rotation; it counts as track
    // info shown for the max-age choice below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(INFO_SHOWN);
      trackInfoShown = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(BAD_7_HTML);
      trackInfoItem = savedInstanceState.getParcelable(GET_TRACK_INFO);
      if (trackInfoItem != null) {
        trackInfoShown = true;
      }
      trackTitle = savedInstanceState.getString(INFO_TITLE);
      trackAlbum = savedInstanceState.getString(INFO_ALBUM);
      trackArtist = savedInstanceState.getString(INFO_ARTIST);
      trackYear = savedInstanceState.getString(INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(INFO_DESCRIPTION);
      trackInfoScroll = savedInstanceState.getInt(INFO_SCROLLY, 0);

      // The saved status text goes to the title view at once, before the service reconnects and
      // may replace it.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the intent has no AutoPlayTrack extra.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play only on a fresh start that did not come from the notification
    autoPlayFirst = savedInstanceState == null && !fromNotification;

    // When the playlist manager is idle, the playlist is requested from it (expandable case) or
    // built synchronously from resource arrays; when the manager is busy, the activity waits for
    // its broadcast and only shows the refresh indicator if it is expanding.
    if (!Radio263860_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio263860_track_types, R.array.Radio263860_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours, used on a normal start; 0 is used while track info is being
        // restored. The value goes to the manager's load request as the max age.
        long maxAge = !showingTrackInfo && !trackInfoShown ? 86400000L : 0L;
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this load;
        // NOT_LOADED leads to expandPlaylist.
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.LOAD", null, this, Radio263860_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio263860_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);

      } else {
        // Builds the list at once from the files, titles, descriptions and types arrays under the
        // asset folder, with repeat off and the id set to this class's name; download-and-play
        // later sends that id to the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio263860/radio_playlist_1";
        Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio263860_track_files, R.array.Radio263860_track_titles, R.array.Radio263860_track_descriptions, R.array.Radio263860_track_types);
        tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
        tracksExpander.id = getClass().getName();
        playlist = tracksExpander.build();
        // refreshList attaches the adapter; the service may not be bound yet, in which case
        // auto-play waits for onServiceConnected.
        refreshList();
      }

    } else {
      // On a rotation during loading, playlistExpandable and needRefreshAction come from the saved
      // bundle; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio263860_track_types, R.array.Radio263860_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio263860_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    }

    // Hardware volume keys adjust music volume while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      int rotation = display.getRotation();
      displayRotation = rotation;
    }

    // -1 makes applyColors take the control color from the toolbar theme until a palette swatch
    // arrives through onToolbarSwatchReady.
    applyColors(-1);
  }

  /**
   * Picks the control color (the swatch, or the toolbar theme's text color for -1) and a secondary
   * color from the theme, then tints the play, pause and stop icons and the title and time texts.
   * With -1 and no toolbar theme attribute, trackColor keeps its previous value.
   */
  private void applyColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarId != 0) {
        Context theme = ThemeUtils.getThemedContext(this, toolbarId);
        swatchColor = ThemeUtils.getTextColor(theme);
        trackColor = swatchColor;
      }
    } else {
      trackColor = swatchColor;
    }
    trackColorAlt = trackColor;
    int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarId != 0) {
      Context theme = ThemeUtils.getThemedContext(this, toolbarId);
      trackColorAlt = ThemeUtils.getSecondaryColor(theme, trackColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(trackColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(trackColor);
    }

    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Moves the playlist cursor, gives the service this playlist, and starts it with the play action
   * and the track index. Nothing is sent when the adapter has no item at that index or the service
   * is not connected, though the cursor has already moved.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        startService(playIntent);

        // Clearing the cached title view lets updateNowPlaying write the new track's text, since
        // it sets the title only when this field is null.
        trackTitleView = null;

        // A dropped connection is rebound so onServiceConnected refreshes the display; while
        // bound, the display updates at once.
        if (!serviceBound) {
          bindRequested = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateNowPlaying();
        }
      }
    }
  }

  /**
   * Also stores the text in statusText, which is saved across rotation and checked by the stop
   * handling in AudioServiceReceiver.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Return point from the system write-settings screen opened by requestWriteSettings: if the
   * permission is now granted, the stored request continues into requestSetSound and its storage
   * check, otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      boolean canWriteSettings = canWriteSettings();
      if (canWriteSettings) {
        if (pendingType != -1 && pendingIndex != -1) {
          requestSetSound(pendingType, pendingIndex);
        }
      } else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void setTimeText(String progress) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(progress);
    }
  }

  /**
   * Shows pause while playing and play otherwise; pause appears only when this activity's playlist
   * is the service's, so another list playing leaves the play button visible.
   */
  private void updatePlayPause(boolean playing) {
    boolean showPause = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when the cache service is connected, the name is non-empty and a file exists at the
   * cache service's path for that name.
   */
  private boolean downloadExists(String path) {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * True for a non-null string that differs from lastBadHtml; null never counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && (!html.equals(lastBadHtml));
  }

  /**
   * Stores the request, then makes sure storage write permission is held: with a rationale the
   * user is asked through a dialog first, otherwise the permission is requested directly with the
   * menu group as request code, and onRequestPermissionsResult finishes the job. With the
   * permission held, the group maps to a RingtoneManager type (1 to TYPE_RINGTONE, 2 to
   * TYPE_NOTIFICATION, 3 to TYPE_ALARM) and the pending fields are cleared.
   */
  private void requestSetSound(final int ringtoneType, int index) {
    pendingType = ringtoneType;
    pendingIndex = index;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio263860.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(Radio263860.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showPermissionDialog(getString(R.string.file_save_permission_request),
         new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
             switch (which) {
               case Dialog.BUTTON_POSITIVE:
                 ActivityCompat.requestPermissions(Radio263860.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                 break;
               case Dialog.BUTTON_NEGATIVE:
               default:
                 pendingType = -1;
                 pendingIndex = -1;
                 break;
             }
           }
         }, new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(DialogInterface dialog) {
             pendingType = -1;
             pendingIndex = -1;
           }
         });

      } else {
        ActivityCompat.requestPermissions(Radio263860.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }

    } else {
      // Any other group value does nothing here except clear the pending request.
      int action = -1;
      switch (ringtoneType) {
        case MENU_GROUP_RINGTONE:
          action = RingtoneManager.TYPE_RINGTONE;
          setAsSound(index, action);
          break;
        case MENU_GROUP_NOTIFICATION:
          action = RingtoneManager.TYPE_NOTIFICATION;
          setAsSound(index, action);
          break;
        case MENU_GROUP_ALARM:
          action = RingtoneManager.TYPE_ALARM;
          setAsSound(index, action);
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Both buttons share one listener that branches on which; dismissing the dialog by back or an
   * outside tap goes to cancelListener instead.
   */
  private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio263860.this);
    builder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Before Android 6.0 (API 23) there is no runtime write-settings permission, so the check
   * passes.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(Radio263860.this);
    }
    return canWriteSettings;
  }

  // ============= Track Info =========================================================================================================================================================

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      // Runs each time the progress dialog is shown and picks a lookup by item kind: metadata for
      // live streams, the asset info task for bundled files, the stream info task otherwise. The
      // task is recorded so cancelling the dialog can stop it.
      case DIALOG_TRACK_INFO_PROGRESS:
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream whose uri equals lastBadHtml skips the network lookup and goes
            // straight to showTrackInfo with empty metadata.
            if (isNewHtml(item.uri)) {
              trackInfoItem = item;
              Radio263860MetadataListener callback = new Radio263860MetadataListener(this, item);
              MetadataTask metadataTask = new MetadataTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(item.uri);
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }

          } else {
            trackInfoItem = item;
            Radio263860TrackInfoListener callback = new Radio263860TrackInfoListener(this, item);

            if (item.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String filename = item.uri;
                // Asset paths are relative to the playlist folder: with folder
                // "Radio263860/radio_playlist_1" and uri "a.mp3" the file opened is
                // "Radio263860/radio_playlist_1/a.mp3". A null or empty folder leaves the uri as
                // it is.
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  filename = playlist.folder + "/" + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                assetTask.execute(afd);
              } catch (IOException e) {
                // When the asset cannot be opened, the lookup state is cleared and the
                // TrackInfoWithoutTags runnable is posted with the item, so the progress dialog
                // does not keep waiting on a task.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Radio263860TrackInfoWithoutTags(this, item));
                }
              }

            } else {
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              trackInfoTask = streamTask;
              streamTask.execute(item.uri);
            }
          }

        } else {
          // Without an item there is nothing to look up, so the failure runnable is posted.
          if (handler != null) {
            handler.post(new Radio263860TrackInfoFailure(this));
          }
        }
        break;

      // Fills the info layout: artist, album, year, stream status and description each show their
      // heading, divider and text only when the field is non-empty, and all three are hidden
      // otherwise. A missing title shows track_has_no_title.
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {

          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
            textView.setText(title);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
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

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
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

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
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

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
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

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Scrolling is posted so it runs after the new text is laid out; trackInfoScroll
                // is 0 for a fresh dialog and the saved offset after rotation.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScroll);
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
        }
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    // Managed dialogs are created once per id and refilled in onPrepareDialog on each showDialog;
    // removeDialog discards the progress dialog so the next request builds a new one.
    switch (id) {
      case DIALOG_TRACK_INFO_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running lookup, clears its item and removes the dialog; with no
        // task recorded, nothing is cleared.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        break;

      case DIALOG_TRACK_INFO:
        // Inflated without a parent because the AlertDialog provides the container;
        // onPrepareDialog and onSaveInstanceState look up views through this field.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
         .setCancelable(true)
         .setView(trackInfoView)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
             // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
             // onSaveInstanceState stop treating the dialog as open.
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

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Receives lookup results: it clears the lookup state at once and does the UI work in a runnable
   * on the main-thread handler. Null or empty metadata shows just the item title; otherwise the
   * song title follows the item title after a blank line, and a stream status summary fills the
   * stream section.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          String eoln = System.getProperty("line.separator");
          // Compared by identity with the shared empty instance, which onPrepareDialog passes for
          // a known bad stream uri.
          if (metadata == null || metadata == TrackMetadata.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
          } else {
            trackTitle = metadata.getSongTitle().length() > 0 ? item.title + eoln + eoln + metadata.getSongTitle() : item.title;
            // A non-zero status reads as online; the listener counts, peak, maximum and bitrate
            // follow, one per line.
            String shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eoln +
             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eoln +
             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eoln +
             getString(R.string.metadata_max_listeners, metadata.maxListeners) + eoln +
             getString(R.string.metadata_bitrate, metadata.bitrate);
            trackShoutcast = shoutcast;
          }
          // Artist, album and year are cleared because this path never fills them, so values from
          // an earlier lookup do not reappear.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScroll = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Share is pinned to the action bar when enabled; the refresh item is kept only when
   * needRefreshAction is set, and a refresh request made before the menu existed starts now that
   * refreshItem is known.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }

    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshIndicator();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Handle item selection
    switch (item.getItemId()) {

      case R.id.refresh:
        // The scroll position is saved first so refreshList can return to it when the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Reports that there is no current track; the list is not scrolled.
      case R.id.goto_current_track:
        Toast noTrackToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
        noTrackToast.show();
        handled = true;
        break;

      // Repeat items act only when a playlist exists; without one the selection goes on to the
      // superclass.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      // Share text prefers the service's now-playing text (ignoring the no_track placeholder) plus
      // the uri of a remote current item, then describeTrack of this playlist's current entry,
      // then the app name.
      case R.id.share:
        String name = "";
        if (audioService != null && audioService.hasTrack()) {
          final String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            name = getString(R.string.listening_to, trackName);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            if (current.isRemote()) {
              if (name.length() > 0) {
                name = name + " ";
              }
              name += current.uri;
            }
          }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          name = describeTrack(playlist.getCurrentItem());
        }

        if (name.length() == 0) {
          name = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, name);
        startActivity(shareIntent);
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Decodes entries built by onCreateTrackContextMenu: the group id selects the action and the
   * item id is the track index. Id -1 and unknown groups go to the superclass; each recognised
   * group returns true even when its checks stop it from acting.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int index = item.getItemId();
    if (index != -1) {
      final int type = item.getGroupId();
      AudioCacheService cacheService = this.cacheService;
      Intent intent;
      boolean refreshNeeded;
      switch (type) {
        // Sound groups act only when their switch is on; without write-settings permission the
        // user is sent to the system screen first, and onActivityResult resumes the request.
        case MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              requestSetSound(MENU_GROUP_RINGTONE, index);
            } else {
              requestWriteSettings(MENU_GROUP_RINGTONE, index);
            }
          }
          break;

        case MENU_GROUP_NOTIFICATION:
          if (notificationEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              requestSetSound(MENU_GROUP_NOTIFICATION, index);
            } else {
              requestWriteSettings(MENU_GROUP_NOTIFICATION, index);
            }
          }
          break;

        case MENU_GROUP_ALARM:
          if (alarmEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              requestSetSound(MENU_GROUP_ALARM, index);
            } else {
              requestWriteSettings(MENU_GROUP_ALARM, index);
            }
          }
          break;

        case MENU_GROUP_SHARE:
          if (shareEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem current = playlist.getItem(index);
              if (current != null) {
                String name = describeTrack(current);

                if (name.length() == 0) {
                  name = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);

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

        // onPrepareDialog reads trackInfoItem when the progress dialog is shown and starts the
        // lookup for it.
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioInfoItem = playlist.getItem(index);

            if (audioInfoItem != null) {
              trackInfoItem = audioInfoItem;
              showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
          break;

        case MENU_GROUP_DOWNLOAD_TRACK:
          if (playlist != null) {
            AudioItem queuedItem = playlist.getItem(index);
            // Only downloadable, non-live items are queued; a connected cache service is called
            // directly, otherwise AudioCacheService is started with a DOWNLOAD intent and autoplay
            // false.
            if (queuedItem != null && queuedItem.isDownloadable() && !queuedItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.queueDownload(queuedItem.uri);

              } else {
                intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", queuedItem.uri);
                intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        // Cancelling needs the connected cache service; without one the selection does nothing.
        case MENU_GROUP_CANCEL_DOWNLOAD_TRACK:
          if (playlist != null && cacheService != null) {
            AudioItem queuedItem = playlist.getItem(index);
            if (queuedItem != null) {
              cacheService.cancelDownload(queuedItem.uri);
            }
          }
          break;

        case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK:
          if (playlist != null) {
            AudioItem queuedItem = playlist.getItem(index);
            if (queuedItem != null && queuedItem.isDownloadable() && !queuedItem.type.isLiveStream()) {

              // Builds a PendingIntent that plays the track after its download, carrying the
              // index, player type 3, playlist id, manager action prefix, title, and a second
              // PendingIntent for the manager's load of Radio263860_playlist.json. Each
              // PendingIntent takes its own RequestCodes.next() value.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = queuedItem.title;
              Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra(EXTRA_TRACK_INDEX, index);
              playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio263860_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
              }

              Intent loadIntent = Radio263860_PlaylistManager.createLoadIntent(this, "Radio263860_playlist.json");
              playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

              // A null PendingIntent shows the unable_to_start_audio_service toast and no download
              // starts.
              PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pending != null) {
                if (cacheService != null) {
                  cacheService.download(queuedItem.uri, false, true, pending);

                } else {
                  intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", queuedItem.uri);
                  intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pending);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case MENU_GROUP_PLAY_TRACK:
        // Group 15 is handled the same as MENU_GROUP_PLAY_TRACK.
        case 15:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case MENU_GROUP_PAUSE:
          if (audioService != null && playlist != null) {
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; other rows are ignored.
            boolean activeList = playlist.matches(audioService.getPlaylist());
            boolean selectedCurrent = activeList ? playlist.isCurrentIndex(index) : false;
            if (selectedCurrent) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;

        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null) {
            boolean activeList = playlist.matches(audioService.getPlaylist());
            boolean selectedCurrent = activeList ? playlist.isCurrentIndex(index) : false;
            if (selectedCurrent) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;

        // Reset clears the chosen track's saved progress in the cache, and when that track is the
        // service's current one it also resets the service position. The rows are redrawn if
        // anything changed; for a non-current row with no cache service connected nothing happens.
        case MENU_GROUP_RESET:
          if (audioService != null && playlist != null) {
            refreshNeeded = false;
            boolean activeList = playlist.matches(audioService.getPlaylist());
            boolean selectedCurrent = activeList ? playlist.isCurrentIndex(index) : false;
            if (selectedCurrent) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.resetPosition();

              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(index), 0);
              }
              refreshNeeded = true;
            } else {
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(index), 0);
                refreshNeeded = true;
              }
            }
            if (refreshNeeded) {
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case MENU_GROUP_DELETE_FILE:
          if (playlist != null) {
            AudioItem queuedItem = playlist.getItem(index);
            if (queuedItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(queuedItem.uri);

              } else {
                intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", queuedItem.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }

      return true;

    } else {
      return super.onContextItemSelected(item);
    }
  }

  // ============= Media Buttons =========================================================================================================================================================

  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
    // Save in playlist
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    // Save in service playlist, if it's loaded
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    // Save in preferences
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously; the stored value is the enum constant's name, for example
        // SHUFFLE.
        editor.commit();
      }
    }

    // A toast appears only for a non-empty message; menu selections pass null and stay silent.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the mode to the service through its setter and to this playlist, then stores its name
   * under REPEAT_MODE in the same preferences as the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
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

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio263860_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Preferences for the shuffle and repeat modes, kept apart from getPreferences, which holds the
   * list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and for TYPE_RINGTONE that the device has a phone; each failure
   * shows its own toast. On success SetRingtoneService is started with the item, the playlist
   * folder and the type.
   */
  private void setAsSound(int index, int ringtoneType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem current = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (current != null) {
          if (current.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

          } else {
            // Notification and alarm sounds are allowed on any device; only the ringtone type
            // needs telephony.
            boolean canSetRingtone = hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
            if (canSetRingtone) {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", current);
              setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setRingtoneIntent);

            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    String typeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  private boolean hasPhone() {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE means there
    // is none.
    return telMgr == null ? true : (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Stores the request and asks the user; OK opens the system write-settings screen for this
   * package under REQUEST_CODE_WRITE_SETTINGS, so the request resumes in onActivityResult, while
   * cancel or dismiss drops it.
   */
  private void requestWriteSettings(final int type, int index) {
    pendingType = type;
    pendingIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
     new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which) {
         switch (which) {
           case Dialog.BUTTON_POSITIVE:
             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
             intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
             startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
             break;
           case Dialog.BUTTON_NEGATIVE:
           default:
             pendingType = -1;
             pendingIndex = -1;
             break;
         }
       }
     }, new DialogInterface.OnCancelListener() {
       @Override
       public void onCancel(DialogInterface dialog) {
         pendingType = -1;
         pendingIndex = -1;
       }
     });
  }

  /**
   * Only MEDIA_MOUNTED counts; read-only media is refused.
   */
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * One Toast is reused, so rapid messages replace its text rather than queueing new toasts; empty
   * text is ignored.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar: play, pause and stop go to the service as start-service intents, prev
   * and next go to the service when it plays this playlist and otherwise only move the local
   * cursor, and the indicators cycle shuffle and repeat with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Plays the playlist's current index, or 0 without a playlist; nothing happens until the
          // service is connected.
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
          playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlaylistActive()) {
          Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(playIntent);
        } else if (playlist != null) {
          // Without an active service this only changes the playlist's current index and redraws
          // the rows; playback does not start.
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(playIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // True when the current mode is SEQUENTIAL, so the click turns shuffle on; any other mode
        // turns it off.
        boolean shuffling = ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL);
        if (shuffling) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a
        // null mode counts as OFF.
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels any running info lookup and drops the service reference; unbinding has already
    // happened in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saving on every pause lets restoreListPosition return to this row after the playlist
    // reloads.
    saveListPosition();

    retainingInstance = false;
  }

  /**
   * The request codes are the menu group ids passed by requestSetSound; a grant finishes the
   * stored request with the matching RingtoneManager type, and empty results mean the request was
   * cancelled. The pending fields are cleared afterwards in every case, including codes passed to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case MENU_GROUP_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MENU_GROUP_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MENU_GROUP_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks a configuration-change restart; onPause sets the flag back to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The scroll offset is read from the open dialog at save time, since it changes as the user
    // scrolls and is not tracked elsewhere.
    if (trackInfoItem != null) {
      outState.putParcelable(GET_TRACK_INFO, trackInfoItem);
    }
    outState.putString(BAD_7_HTML, lastBadHtml);

    outState.putBoolean(INFO_SHOWN, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScroll = scrollView.getScrollY();
        outState.putInt(INFO_SCROLLY, trackInfoScroll);
      }
    }
    outState.putString(INFO_TITLE, trackTitle);
    outState.putString(INFO_ALBUM, trackAlbum);
    outState.putString(INFO_ARTIST, trackArtist);
    outState.putString(INFO_YEAR, trackYear);
    outState.putString(INFO_SHOUTCAST, trackShoutcast);
    outState.putString(INFO_DESCRIPTION, trackDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds to AudioService unless bound or a bind is pending, registers the three local receivers
   * if they are not yet registered, then refreshes the now-playing display.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // BIND_AUTO_CREATE creates the service if needed; audioService is set only when
      // onServiceConnected runs, so updateNowPlaying below does nothing until then.
      Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateNowPlaying();
  }

  /**
   * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
   * the cache sync, unbinds, unregisters each receiver and nulls it so onStart registers again,
   * and stops the progress loop and the refresh indicator.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Radio263860_PlaylistManager.isSaving(this)) {
        savePlaylistFile();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      // Clearing bindRequested lets the next onStart bind again.
      bindRequested = false;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The progress loop may be posted on either view, so both are cleared.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressRunnable);
    }

    // Cached views are dropped and looked up again after a restart.
    trackTitleView = null;
    seekBar = null;

    stopRefreshIndicator();
  }

  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.SAVE", null, this, Radio263860_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio263860_playlist.json");
    // The intent carries only the file name; the playlist itself goes through the manager's static
    // current-playlist slot, which must be set before the service starts.
    Radio263860_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Expands the refresh action view if the menu item exists; otherwise sets startProgressWhenReady
   * so onCreateOptionsMenu starts it later, and that flag is saved across rotation.
   */
  private void startRefreshIndicator() {
    boolean startLater;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startLater = false;
    } else {
      startLater = true;
    }
    startProgressWhenReady = startLater;
  }

  private void stopRefreshIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Acts only when this playlist is the service's: sets the title if no title view is cached yet,
   * shows the position (0:00 for -1 or no track), restarts the one-second progress loop while
   * playing, and syncs the play/pause buttons.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing before posting keeps repeated calls from running several progress loops at
          // once.
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPause(audioService.isPlaying());
    }
  }

  @Override
  public void onTrackClick(int index) {
    // Negative indexes from the adapter are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Adds entries whose group id is the action and whose item id is the track index, the encoding
   * onContextItemSelected reads back. An invalid index gets no menu items.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, while the notification and alarm entries depend
      // only on their switches.
      boolean hasPhone = ringtoneEnabled && hasPhone();
      if (hasPhone) {
        menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  // ===========================================================================================================
  private void expandPlaylist() {

    // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
    // afterwards. A playlist built from the expander settings without those arrays is placed in
    // the manager's static slot first; the result returns as PLAYLIST_EXPANDED, and the refresh
    // indicator runs until then or until an ERROR_EXPANDING status.
    Intent expandIntent = new Intent("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio263860_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio263860/radio_playlist_1";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();

    Radio263860_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio263860_track_files);
    expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio263860_track_titles);
    expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio263860_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio263860_track_types);
    expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio263860_playlist.json");
    expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    startRefreshIndicator();
  }

  // ===========================================================================================================

  private void refreshList() {
    // Attaches or updates the adapter and restores the saved scroll position; once the service is
    // connected it consumes a pending auto-play, the requested index taking priority over
    // autoPlayFirst, and plays only when the service is stopped or paused on a different playlist.
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263860));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {

      // If we have an auto-play index, play it
      if (autoPlayIndex >= 0) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.matches(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;

      } else if (autoPlayFirst) {

        final Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.matches(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayFirst = false;
    }
  }

  /**
   * True when the activity and the service both have playlists and they match; most UI updates and
   * every AudioServiceReceiver action depend on it.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private void restoreListPosition() {
    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // Reads this activity's own preferences, scrolling to 0 when nothing was saved.
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 when no row is fully visible, saved as 0; the playlist's playback state name and
      // current index are stored with it.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Carries the service's current track over to a newly loaded playlist and hands the playlist to the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands the new list to the service, first carrying over its current track. When the service's
    // list is a different object from this.playlist and doesn't match the new list, nothing
    // changes. Otherwise the service list's index is kept if it still names the service's current
    // item, else the item is searched in the new list, then its uri. Example: service list index 4
    // no longer holds the current item, which is entry 2 in the new list, so the new list's index
    // becomes 2.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.ensureInitialized();
        if (!serviceList.equals(playlist)) {
          if (!serviceList.matches(newPlaylist)) {
            return;
          }
          int currentIndex = serviceList.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              currentIndex = newPlaylist.indexOf(serviceItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index of -1 or one outside the new list leaves its current index as it was.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copied whenever the service has a playlist, so the new list reports the service's
        // playback state even when no index carried over.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  // ============= Broadcasts =========================================================================================================================================================

  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Ignores every broadcast while another playlist is in the service. STATE_CHANGED sets
     * buttons, blinker and time for the state and redraws the rows; POSITION_CHANGED updates the
     * seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
        intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws for any other string.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Playing:
            updateNowPlaying();
            updatePlayPause(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused starts the blinker; Playing, Stopped and Preparing stop it and force the time
          // visible.
          case Paused:
            updatePlayPause(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPause(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // After a stop the title is blanked unless it is null or already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPause(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        } else {
          int pos = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }

      } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          // While stopped, a new non-empty text blanks the title, unless the title is null or
          // shows no_track, in which case the text is shown.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);

      } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Background pass that reconciles this playlist's cache entries with files on disk and with the
   * service, and returns whether anything changed. onPostExecute redraws the list unless
   * cancelled; onStop cancels it, and both loops check isCancelled between tracks.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Must be set before execute; every step reads the playlist and both services through it.
     */
    Radio263860 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {

        boolean downloadEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, tracks are compared with AudioItem.empty()
          // instead of the service's item.
          AudioItem current = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int fileSize = activity.playlist.size();

          for (int trackIndex = 0; trackIndex < fileSize && !isCancelled(); trackIndex++) {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null) {
              String itemUrl = item.uri;
              boolean isCurrentTrack = item.isSameAs(current);
              if (activity.cacheService.isTracked(itemUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                if (cacheItem.cached) {
                  // A cached entry loses its flag when caching is off or its file no longer
                  // exists; for example cached true with downloadEnabled false gives flag false
                  // and changed true.
                  if (!(downloadEnabled && activity.downloadExists(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(itemUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry without the flag regains it when caching is on and its file
                  // exists, and falls back to NONE otherwise; both count as changes.
                  if (downloadEnabled && activity.downloadExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(itemUrl, true);
                  } else {
                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are queued again only with auto-download on and for downloadable,
                // non-live items.
                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING entry that is not the service's current track in this
                  // list is set to STOPPED.
                  boolean isPlayingAudioService = playlistActive && isCurrentTrack;
                  if (!isPlayingAudioService) {
                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The service's current track gets STREAMING, PLAYING or PAUSED from the live
              // service state, whether or not the cache already tracks it.
              boolean isPlayingAudioService = playlistActive && isCurrentTrack;
              if (isPlayingAudioService) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the file checks run; playing states are left unchanged.
          int size = activity.playlist.size();

          for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
            AudioItem item = activity.playlist.getItem(trackIndex);
            if (item != null) {
              String itemUrl = item.uri;
              if (activity.cacheService.isTracked(itemUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                if (cacheItem.cached) {
                  if (!(downloadEnabled && activity.downloadExists(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(itemUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (downloadEnabled && activity.downloadExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(itemUrl, true);
                  } else {
                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }

      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // The Boolean returned by doInBackground; the rows are redrawn only when something changed
      // and the task was not cancelled.
      boolean refreshList = (Boolean) result;

      if (!isCancelled()) {
        if (refreshList && activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Takes playlists the manager service places in its static slot. LOADED and EXPANDED both
   * install the new list with repeat off and the current shuffle mode, sync it with the service
   * and refresh the list; LOADED also saves the file and refreshes now-playing, while EXPANDED
   * stops the refresh indicator. NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it describes the old list; a service without a
        // playlist counts as active and a missing service as not.
        boolean playlistActive = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Radio263860_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist may already have handed the list to the service; the block below
          // also does so whenever the old list was active.
          syncServicePlaylist(playlist);

          refreshList();
          // The loaded list is written back to its file straight away.
          savePlaylistFile();

          if (playlistActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();

          // A paused service on this list restarts the blinker, as onServiceConnected does.
          if (audioService != null && isPlaylistActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }

      } else if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is rebuilt from resources.
        expandPlaylist();

      } else if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistActive = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Radio263860_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          if (playlistActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Runs even when the manager's slot held no playlist.
        stopRefreshIndicator();

      } else if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev516441.app520548.Radio263860.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an
          // effect here, stopping the indicator.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

}
