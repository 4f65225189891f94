/*
 * Runs a radio-station screen: it shows a playlist in a RecyclerView, binds to AudioService to
 * play it, and mirrors the service's state in a small control bar with play, pause and stop
 * buttons, a title line and an elapsed-time counter. onCreate either builds the playlist at once
 * from resource arrays or asks Radio134913_PlaylistManager to load it; the result comes back
 * through a local broadcast. onStart binds the service and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so that pair must stay balanced. The fields
 * playlist and audioService are shared by nearly every handler, and most actions check both for
 * null first. Long-press actions on a row set ringtones, share text or show a track-info dialog,
 * which is filled by background fetch tasks through pendingItem and pendingTask.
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
 * The activity is its own button listener, row-click listener and context-menu listener;
 * refreshAdapter passes this three times into PlaylistAdapter so that row taps reach onTrackClick
 * and long presses reach onCreateTrackContextMenu.
 */
public class Radio134913 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;


    /**
     * Hosts the PlaylistAdapter created in refreshAdapter. Many handlers call
     * recyclerView.getAdapter(), so the view must be found in onCreate before any playlist
     * arrives.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first visible row
     * across visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog.
     * onSaveInstanceState also reads its scroll view to keep the reading position.
     */
    private View trackInfoView;

    // Blinks the elapsed time while playback is paused.
    private Blinker stopwatchPulse = new Blinker(new Runnable() {
        // Each tick flips the time view between visible and invisible; the Blinker decides when
        // ticks happen, and startBlinking and stopBlinking drive it.
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTime, so ticks before the first time
            // update do nothing rather than fail.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Listens to player broadcasts. It is created and registered in onStart, and unregistered and
     * set to null in onStop; the null test in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered and released in the same onStart and onStop pairing as the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives load, expand, save and error results from the playlist manager service. It is
     * registered only between onStart and onStop, so results that arrive while stopped are not
     * seen here.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate because onStart registers every receiver through it and onStop
     * unregisters them through the same instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * The refresh item, kept so its action view can be expanded as a progress indicator. It is
     * null until onCreateOptionsMenu runs, and also when the refresh item is removed from the
     * menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean shouldStartProgressWhenActionReady;

    /**
     * Decides whether the refresh item stays in the menu. It is set when the playlist is
     * expandable, meaning it can be rebuilt by the manager service.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open. The dialog's OK button and cancel both clear it,
     * and it is saved so a rotation can reopen the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track-info dialog. It is written on save, restored in onCreate and
     * reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the content of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into views, and the instance state keeps them across recreation.
     */
    String title;
    String album;
    String artist;
    String year;
    String shoutcast;
    String description;

    /**
     * The track whose info is being fetched. onContextItemSelected sets it before
     * showDialog(DIALOG_GETTING_TRACK_INFO), onPrepareDialog starts the fetch from it, and it is
     * parceled on save so a recreated activity can fetch again.
     */
    AudioItem pendingItem;

    /**
     * The running fetch task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo once results are in.
     */
    TrackInfoTask pendingTask;

    /**
     * isNewTrackUrl compares live-stream URLs with this value; a match skips the metadata request
     * and shows empty metadata instead. It is kept under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 marks the accent color as not yet read; onCreate loads it once from AppInfo.
     */
    int accentColor = -1;

    @Override
    public String[] getParentClassNamesArray() {   return getResources().getStringArray(R.array.activity_000_classes);  }
    /**
     * Always yields "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getEventName() {   return "Radio".toLowerCase() + "_event";   }

    @Override
    protected boolean isToolbarEnabled() {   return true;   }

    @Override
    protected boolean isDetailActivity() {   return false;  }

    /**
     * Reachability of the parent screen is delegated to the static themeChecker.
     */
    @Override
    protected boolean isParentReachable() {  return themeChecker.isReachable(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() {   return false;   }

    /**
     * Background color applied to the control bar once the toolbar swatch is ready.
     */
    private int toolbarColor;

    /**
     * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, and by the service's own instance when the two match on connect, so both
     * sides then share one current index.
     */
    private Playlist playlist;

    /**
     * Set from the binder in playerConnection and set to null in onDestroy. Almost every playback
     * path checks it because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * Set when cacheConnection connects. The cache paths in onContextItemSelected fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    private CacheConnectionTask cacheEntry;

    /**
     * Cancelled and set to null in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * These two carry the request kind (1 ringtone, 2 notification sound, 3 alarm) and the row
     * through the permission dialogs and system callbacks. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, with its text replaced for each new
     * message.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and text. applyToolbarColors overwrites it from the theme or from
     * the swatch's contrast color.
     */
    private int currentToolbarColor = 0xdfffffff;

    private int toolbarTextColor = 0xdfffffff;

    /**
     * serviceBound is true after onServiceConnected. serviceBinding marks that bindService has
     * been called, so onStart does not bind a second time while a connection is still pending;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * These four switches gate the ringtone, notification, alarm and share entries of the row
     * context menu, and the same flags are checked again when an entry is picked.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Found lazily by resetProgress. onStop sets it to null so the next use looks it up again.
     */
    private SeekBar seekBar;

    /**
     * Cached title view. Setting it to null is how playTrackAt and onStop make the next
     * updatePlaybackUi rewrite the title from the service, because updatePlaybackUi only sets the
     * title when this is null.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily by setCurrentTime. It also hosts the positionUpdater callbacks, which
     * onStop removes through it.
     */
    private TextView currentTimeView;

    private boolean blinkVisible = false;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Created on the main thread with the activity. Fetch callbacks post dialog work through it so
     * that showDialog and removeDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True when the playlist is loaded and saved through the manager service instead of being
     * built in place. It decides whether onStop saves and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    /**
     * Set for a fresh launch that did not come from the notification. It is cleared once
     * refreshAdapter or playerConnection has decided whether to start row 0.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private int displayRotation = -1;

    /**
     * Row requested by the "AutoPlayTrack" launch extra; -1 means none. It takes precedence over
     * autoPlayPending and is reset to -1 once it has been used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Last text passed to setTrackTitle. It is saved so the title survives recreation, and the
     * state receiver compares it with the no_track string.
     */
    private String statusText;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {   return "Radio";   }

    @Override
    protected String getActivityTitleForAnalytics() {   return getString(R.string.Radio134913_activity_title);   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134913_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            // The controls stub is filled with the radio layout. An inflated id of -1 leaves the
            // inflated root's own id in place instead of assigning a new one.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, and all three report to onClick on
        // this activity.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change;
        // the many notifyDataSetChanged calls rely on rows, not the list frame, changing.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean isAutoPlay = false;
        boolean wasShowingTrackInfo = false;
        // A non-null bundle means recreation. The track-info state is restored first, and a
        // parceled pendingItem marks that info was being fetched, which later sets the playlist
        // max age to 0.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            title = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            year = savedInstanceState.getString("TrackInfoYear");
            shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            description = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, so the bar is not blank while the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // The progress replay flag and the menu flags are restored so the rebuilt menu looks
            // as it did before recreation.
            shouldStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        boolean startedFromNotification = false;
        if(startingIntent != null) {
            // "AutoPlayTrack" picks a row to start; "fromNotification" suppresses the default
            // autoplay.
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Worked cases: a launcher start has no bundle and no notification flag, so autoplay is
        // true; a recreation or a start from the notification gives false.
        isAutoPlay = savedInstanceState == null && !startedFromNotification;
        autoPlayPending = isAutoPlay;

        // If the manager is already loading or expanding, no new request is sent; its result
        // arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        final boolean expanding = Radio134913_PlaylistManager.isLoadingOrExpanding(this);
        if(!expanding) {
            // An expandable playlist is loaded asynchronously by the manager; otherwise the
            // playlist is built synchronously here from four parallel resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134913_track_types, R.array.Radio134913_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is sent as the max-age extra,
                // and it drops to 0 when the track-info dialog was open or being fetched.
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0;
                }
                final Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.action.LOAD", null, this, Radio134913_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // The folder set here is later prefixed to asset file names when track info is
                // read in onPrepareDialog.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134913/radio_playlist_29";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio134913_track_files,
                        R.array.Radio134913_track_titles,
                        R.array.Radio134913_track_descriptions,
                        R.array.Radio134913_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // New playlists take the shuffle mode from getShuffleMode and always start with
                // repeat OFF.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which later travels with play intents.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // The service is usually not yet bound here, so the autoplay decision normally
                // happens in playerConnection rather than in this call.
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the bundle already restored it.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134913_track_types, R.array.Radio134913_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio134913_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets the replay flag, which onCreateOptionsMenu
                // honours.
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 selects the theme's toolbar text color for the controls.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read each start so a change made elsewhere takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start: serviceBinding stays true until onStop, so a start while a
        // connection is still pending does not call bindService again. BIND_AUTO_CREATE creates
        // the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            // These five player broadcasts feed AudioServiceReceiver; CATEGORY_DEFAULT is added so
            // intents that carry that category still match.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService are received here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            // These five actions are the playlist manager's load, save, expand and error results
            // for this screen.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // This does nothing until the service is connected; on a first start, playerConnection
        // calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only when the playlist is managed by the service.
        if(playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // -1 means the swatch supplied no background, so only the text colors are updated.
        if(backColor != -1) {
            toolbarColor = backColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys here must match those read in onCreate, including "LastBad7Html" and
     * "GettingTrackInfo".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown; otherwise no
        // offset is saved and onCreate reads the default 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", title);
        outState.putString("TrackInfoAlbum", album);
        outState.putString("TrackInfoArtist", artist);
        outState.putString("TrackInfoYear", year);
        outState.putString("TrackInfoShoutcast", shoutcast);
        outState.putString("TrackInfoDescription", description);
        outState.putBoolean("StartProgressWhenActionReady", shouldStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on each stop unless the manager is already saving or expanding,
        // which avoids a second write racing the first.
        if(playlistExpandable && !Radio134913_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with true also interrupts the background thread if it is running.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {  // disconnect the player service from the activity
            unbindService(playerConnection);
            // serviceBinding is cleared as well, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(currentTimeView != null) {
            // Removing the pending updater stops the one-second time ticks while the screen is
            // hidden.
            currentTimeView.removeCallbacks(positionUpdater);
        }
        // These views are looked up again after restart; a null title view also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears the replay flag, so a stopped screen does not
        // restart the progress on return.
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // An in-flight track-info fetch is cancelled and its references dropped before the
        // activity goes away.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, playback state and current index are written on every pause so
        // restoreListPosition can return to them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's data; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if(shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Its reference is stored so
        // progress can be shown, and a request recorded before the menu existed is replayed now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(shouldStartProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch(item.getItemId()) {
            // Refresh saves the scroll position and asks the manager to rebuild the playlist from
            // resources.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                // This screen has no jump to the current track, so the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, unless it is empty or
                // equals no_track. A remote current item adds its URI after a space. If the
                // service has no track, the text is built from the playlist's current item; with
                // nothing at all, the app name is used.
                String message = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if(playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if(current != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = nowPlayingText(item2);
                    }
                }
                if(message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            // The shuffle items leave consumed false, so the base class also receives these
            // selections.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(nextShuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode nextShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(nextShuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a playlist and pass no message, so no toast is
                // shown.
                if(playlist != null) {
                    Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(nextRepeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(nextRepeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(nextRepeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    // Stop uses the action string supplied by the service and targets the
                    // service's own class.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }
        }
        // Items not handled here go to the base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                // Play hands this playlist to the service before starting it at the playlist's
                // current index, or at 0 when there is no playlist.
                case R.id.play: {
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex(): 0);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // If the service is playing this playlist, the command goes to the service.
                    // Otherwise only the local selection moves and the list is redrawn, without
                    // starting playback.
                    if(isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if(isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between two modes. Worked: SEQUENTIAL becomes SHUFFLE with the
                    // "shuffle is on" toast; any other value becomes SEQUENTIAL with the "off"
                    // toast. Without a playlist, getShuffleMode supplies the current value.
                    Playlist.ShuffleMode nextShuffleMode =
                            (playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL
                                    ? Playlist.ShuffleMode.SHUFFLE
                                    : Playlist.ShuffleMode.SEQUENTIAL;
                    if(nextShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast; a
                    // missing playlist or a null mode counts as OFF.
                    Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeat) {
                        case OFF:
                            repeat = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeat, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeat = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeat = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeat, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int topRowPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(topRowPosition < 0) {
            return;
        }
        playTrackAt(topRowPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. The autoplay decision here runs only once both the playlist and the
     * service are present.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134913));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            // An explicit row wins over the default autoplay. It plays only if the service is
            // stopped, or paused on a different playlist, so a track that is playing or paused on
            // this playlist is not interrupted. Either way the request is used up.
            if(autoPlayTrackIndex >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay request there is nothing to clear, so the method returns.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Repeat and shuffle choices are stored in this named file, separate from the activity-private
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // This yields SEQUENTIAL, which seeds new playlists, loaded playlists and the shuffle
        // toggle when no playlist exists.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads the activity-private preferences; without a saved row it scrolls to the top (0).
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION, for example with an empty list, is
            // stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the scroll
                        // row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // continues pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The storage step of the ringtone chain. It remembers the request, then either acts at once
     * when WRITE_EXTERNAL_STORAGE is already granted, or asks for it and leaves the rest to
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user has refused before, an explanation dialog comes first; its OK button
            // issues the system request with the remembered code, and any other choice or cancel
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio134913.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: the system dialog is shown directly and its answer comes
                // back with the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm,
            // and the pending request is cleared afterwards.
            switch(requestCode) {
                case 1: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // From Android M (API 23) writing system settings needs a separate special grant, which
        // Settings.System.canWrite reports; older versions need no such check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The settings step of the chain. After an explanation, OK opens the system screen where the
     * user grants write-settings access to this package; the return is handled in onActivityResult
     * under code 50.
     */
    private void requestSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancel by
        // back or outside touch goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen is not used; access is checked again directly.
        // If it is now granted and a request is still pending, the chain continues to the storage
        // step, otherwise the request is dropped.
        if(requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the ones set in requestRingtonePermission. An empty result array, as
        // when the request is interrupted, grants nothing, and the pending request is cleared in
        // every case.
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        // Only the fully mounted state counts; a read-only or missing card gives false.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }
        return mounted;
    }

    private boolean hasPhoneService() {
        boolean hasService = true;
        // A device whose phone type is PHONE_TYPE_NONE reports no phone service; if
        // TelephonyManager is unavailable, phone service is assumed.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null) {
            hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeNameRes = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameRes);
    }

    /**
     * Builds the share line for one item. Worked: title "T", artist "A", empty album, year "Y"
     * gives "T (A, Y)"; a remote item adds a space and its URI. Without a title only the URI is
     * used, and the result is always wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String message = "";
        if(item != null) {
            String track = item.title;
            if(track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The third slot in the parentheses takes the item's year field.
                String composer = item.year;
                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean composerValid = composer != null && composer.length() > 0;
                if(artistValid || albumValid || composerValid) {
                    track += " (";
                    if(artistValid) {
                        track += artist;
                        if(albumValid) {
                            track += ", " + album;
                            if(composerValid) {
                                track += ", " + composer;
                            }
                        } else if(composerValid) {
                            track += ", " + composer;
                        }
                    } else if(albumValid) {
                        track += album;
                        if(composerValid) {
                            track += ", " + composer;
                        }
                    } else if(composerValid) {
                        track += composer;
                    }
                    track += ")";
                }
                if(item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                message += track;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    message += item.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Expanding the refresh item's action view shows progress. Without the item the request is
     * recorded and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            shouldStartProgressWhenActionReady = false;
        } else {
            shouldStartProgressWhenActionReady = true;
        }
    }

    /**
     * The replay flag is cleared even when there is no item, so a later menu build does not
     * restart progress.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        shouldStartProgressWhenActionReady = false;
    }

    // Live stream metadata is only requested again for URLs that did not fail last time.
    private boolean isNewTrackUrl(String url) {
        // A null URL never counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Runs on each showDialog. Every section (artist, album, year, server status,
            // description) follows the same rule: a non-empty value shows its heading, divider and
            // text, and a null or empty one hides all three.
            case DIALOG_TRACK_INFO: {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleView.setText(title != null && title.length() > 0
                            ? title
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(artist != null && artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(album != null && album.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(year != null && year.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(shoutcast != null && shoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(description != null && description.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The restore is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            // It happens only when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
            }
            // Starts the fetch that belongs to the progress dialog and returns; the result later
            // reaches showTrackInfo or one of the posted fallback runnables.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingItem;
                if(item != null) {
                    // Live streams ask the server for metadata, unless the URL matches
                    // lastBadHtml, in which case empty metadata is shown at once.
                    if(item.type.isLiveStream()) {
                        if(isNewTrackUrl(item.uri)) {
                            pendingItem = item;
                            Radio134913MetadataListener metadataCallback = new Radio134913MetadataListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            pendingTask = metadataTask;
                            final String url = item.uri;
                            metadataTask.execute(new String[]{url});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    Radio134913TrackInfoListener tagsCallback = new Radio134913TrackInfoListener(this, item);
                    // Asset tracks are read from the APK. Worked path: folder
                    // "Radio134913/radio_playlist_29" and file "a.mp3" give
                    // "Radio134913/radio_playlist_29/a.mp3"; with no folder the file name is used
                    // alone.
                    if(item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagsCallback);
                        pendingTask = assetTask;
                        try {
                            final String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String inputPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(inputPath)});
                            return;
                        } catch(IOException ioex) {
                            ioex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Radio134913TrackInfoWithoutTags(this, item));
                            }
                            return;
                        }
                    }
                    // Any other item has its tags read from its URI by StreamInfoTask.
                    StreamInfoTask streamTask = new StreamInfoTask(tagsCallback);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, for example after recreation without one, a failure
                // runnable is posted instead.
                if(handler != null) {
                    handler.post(new Radio134913TrackInfoFailure(this));
                }
                break;
            }
        }
    }

    /**
     * Each dialog is created once per id by the managed dialog system and refilled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch. removeDialog discards the
                // dialog so the next showDialog builds a new one; without a task, nothing happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static current-playlist slot, not through
        // the intent; only the file name is sent as an extra.
        final Intent saveIntent = new Intent("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.action.SAVE", null, this, Radio134913_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio134913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Requests a rebuild of the playlist. A template with this screen's folder, modes and id is
     * placed in the manager's static slot, the intent carries the four resource-array ids and asks
     * for a save afterwards, and refresh progress is shown until PLAYLIST_EXPANDED or an expand
     * error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134913_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134913/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio134913_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio134913_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio134913_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio134913_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio134913_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The group id encodes the action and the item id encodes the row, which onContextItemSelected
     * decodes. Worked: a long press on row 4 with sharing on adds item (group 4, id 4). An invalid
     * row gets no entries.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a phone radio.
            if(ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The row comes back as the item id; -1 means the item did not come from this menu, so the
        // base class handles it.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the row becomes pendingItem, and the progress dialog's prepare step starts
        // the fetch.
        if(groupId == 6) {
            if(playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(position);
                if(trackInfoItem != null) {
                    pendingItem = trackInfoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch(groupId) {
            // Groups 1 to 3 share one chain: without write-settings access it starts with the
            // settings screen, otherwise it goes straight to the storage permission. Worked: a
            // ringtone on API 23+ without the grant goes requestSettingsPermission(1, row), then
            // onActivityResult, requestRingtonePermission(1, row), onRequestPermissionsResult(1),
            // and finally setRingtoneOrSound(row, TYPE_RINGTONE).
            case 1: {
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                return true;
            }
            case 4: {
                if(shareEnabled) {
                    // The share text comes from nowPlayingText; a missing playlist or item
                    // produces a message instead of a share sheet.
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String message = nowPlayingText(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download then play, for downloadable items that are not live streams.
            // RequestCodes.next gives each PendingIntent its own request code, so a later one with
            // different extras does not replace an earlier one.
            case 11: {
                if(playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // Besides the row and type, the play intent carries the playlist id, the
                        // manager's action prefix, an optional title, and a PendingIntent that
                        // starts the manager's load of this screen's playlist file.
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio134913_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio134913_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service gets the download call directly; otherwise
                            // AudioCacheService is started with the URI, the autoplay flag and the
                            // play PendingIntent.
                            if(audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Download only: it is queued on the bound service, or the service is started with
            // autoplay off.
            case 12: {
                if(playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent =
                                    new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(cacheItem.uri);
                        }
                    }
                }
                return true;
            }
            // Cancelling a download needs the bound cache service; without it the item is ignored.
            case 13: {
                if(playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, and they first turn off the service's auto start.
            case 16: {
                if(audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            }
            case 17: {
                if(audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            }
            // Resets progress. For the current track of the playing playlist the player position
            // is reset and the cached progress set to 0; for other rows only the cached progress
            // is reset, and that needs the cache service. The list is redrawn when anything
            // changed.
            case 18: {
                if(audioService != null && playlist != null) {
                    boolean updateNeeded = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateNeeded = true;
                    } else {
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            updateNeeded = true;
                        }
                    }
                    if(updateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or by starting it with the DELETE
            // action.
            case 19: {
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The current index is set first, so the service receives the playlist already pointing at the
     * row. Nothing plays unless the adapter has an item there and the service is present.
     */
    private void playTrackAt(final int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Setting the title view to null makes the next updatePlaybackUi rewrite the title
                // from the service.
                trackTitleView = null;
                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // then refreshes the bar; otherwise it is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Works only while the service plays this playlist. A position of -1 shows "0:00". While
     * playing, any queued updater is removed before a new one is posted one second later, so ticks
     * do not pile up.
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlayingPlaylist()) {
            if(audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(positionUpdater);
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Clears the pending fetch, then does the dialog work on the handler's thread. Metadata other
     * than TrackMetadata.empty(), compared by reference, adds the song title below the station
     * title after a blank line and fills the server section with five lines: online or offline by
     * a non-zero status, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if(meta != null && meta != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if(meta.getSongTitle().length() > 0) {
                            title = item.title + newline + newline + meta.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        album = "";
                        artist = "";
                        year = "";
                        shoutcast = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, meta.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, meta.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, meta.bitrate);
                        description = item.description;
                    } else {
                        title = item.title;
                        album = "";
                        artist = "";
                        year = "";
                        shoutcast = "";
                        description = item.description;
                    }
                    // New info always opens at the top, and showingTrackInfo is set so a rotation
                    // reopens the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Runs in the background and checks each row's cache record against the files on disk and the
     * service's playback state, returning whether any record changed; onPostExecute redraws the
     * list only if something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio134913 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Both the playlist and the cache service are required; cacheEnabled and
            // autoplayEnabled are read once for the whole loop.
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoplayEnabled = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty(), so none of them counts as current.
                    AudioItem currentPlaylistItem = playlistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem == null) {
                            continue;
                        }
                        String fileName = trackItem.uri;
                        boolean isCurrentItem = trackItem.isSameAs(currentPlaylistItem);
                        if(activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // A record marked cached whose file is gone, or whose caching is
                            // disabled, loses the cached flag.
                            if(cacheItem.cached) {
                                boolean cachedFileExists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                if(!cachedFileExists) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                if(cachedFileExists) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState currentCacheState = cacheItem.state;
                            // adjust auto play
                            if (autoplayEnabled && currentCacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable()
                                        && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(trackItem.uri);
                                }
                            } else if((currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if(playlistPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; rows that are already
                    // consistent skip the changed mark through continue.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem == null) {
                            continue;
                        }
                        String fileName = trackItem.uri;
                        if(activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            if(cacheItem.cached) {
                                if(cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fileName, false);
                            } else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if(cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast holds.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * An empty or null name never counts as cached; otherwise the path comes from the cache
     * service and is checked on disk.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Updates the seek bar and time text from the service and posts itself again one second later
     * only while the service is still playing, so pausing ends the loop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from the service shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    hasTimeDisplay();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even if the view is missing, so the saved state still holds the latest
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Compares with Playlist.matches, not identity, so an equal playlist held by the service still
     * counts as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return
            audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void startBlinking() {
        if(stopwatchPulse != null) {
            stopwatchPulse.start();
        }
    }

    /**
     * Stopping also forces the time view visible, so a blink cannot leave it hidden. It requires
     * the time view to exist.
     */
    private void stopBlinking() {
        if(stopwatchPulse != null && currentTimeView != null) {
            stopwatchPulse.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar, if the layout has one, and the time text back to zero.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Fixed feature switches of this player screen.
    private static boolean hasSeekBar() {
        // No seek bar on this screen, so position updates only write the time text.
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Passed to setAutoStart when the service is connected, so auto start is off.
     */
    private static boolean usesAudioCache() {
        return false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef, marks it bound, refreshes the bar, and
        // restarts blinking if the service is paused on this playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            updatePlaybackUi();

            if(audioService != null && isPlayingPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if(playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service without tracks receives this playlist. If it already holds a matching
                // one, the activity adopts the service's instance so both share the same current
                // index, and the adapter is pointed at it.
                if(existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(usesAudioCache());
                } else {
                    if(playlist.matches(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                usesAudioCache();
                // The same autoplay rule as refreshAdapter: an explicit row wins, playback starts
                // only when the service is stopped or paused on another playlist, and both
                // requests are used up.
                boolean same = playlist.matches(audioService.getPlaylist());
                if(autoPlayTrackIndex >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if(audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is pointed at "audio_cache.dat" and given this screen's
            // own cache file name through mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134913_cache.dat");
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // On disconnect the bound flag and the cache entry are cleared.
            cacheEntry = null;
            usesAudioCache();
        }
    };

    private void updateControls(boolean playing) {
        // Play shows unless this playlist is the one being played. Worked: playing is true but the
        // service plays another playlist, so play shows and pause hides.
        boolean showPlay = !(playing && isPlayingPlaylist());
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about other playlists are ignored, so another screen's playback does not
            // change this bar.
            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                int playerTypeIndex = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    // Preparing shows the new title, pause button, steady time and zeroed progress
                    // before playback starts.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    // Pause shows the play button and makes the time blink.
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra(
                            "com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and the title already
                // shows something other than no_track, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Player errors replace the title line; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Gives the service a new playlist while keeping its place. If the service holds a different
     * object that does not match the new playlist, nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.ensureInitialized();
                if(!audioPlaylist.equals(playlist)) {
                    if(!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The position is taken from the service's playlist; if that is -1 or points
                    // at an item other than the one playing, the playing item is searched for in
                    // the new list, first as an item and then by URI. Worked: the service is on
                    // its index 3 but its playing item sits at 5 in the new list, so index 5 is
                    // used.
                    int playPosition = audioPlaylist.getCurrentIndex();
                    if(playPosition == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(playPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playPosition = newPlaylist.indexOf(currentItem);
                            if(playPosition == -1) {
                                playPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playPosition = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(playPosition)) {
                        newPlaylist.setCurrentIndex(playPosition);
                    }
                }
                // The new playlist also takes over the service's playback state before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before it is replaced: true when the
                // service has no playlist or one matching the current one.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The loaded playlist comes from the manager's static slot; repeat is reset to OFF
                // and shuffle to getShuffleMode before it is synced and displayed.
                Playlist loaded = Radio134913_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // After loading, the playlist is written back through the manager.
                    savePlaylist();
                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    if(audioService != null && isPlayingPlaylist()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                    usesAudioCache();
                }
            } else if("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from resources instead.
                expandPlaylist();
            } else if("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without the save, since expandPlaylist already asked
                // for one. Progress is hidden even when no playlist came back.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Radio134913_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                hideRefreshAction();
            } else if("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev516441.app520548.Radio134913.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The status must name a PlaylistStatus constant; only ERROR_EXPANDING hides
                    // the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * The mode goes to the service, the playlist and the REPEAT_MODE preference. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if(playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = Radio134913.this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the local playlist and the service's playlist object take the mode, and it is stored as
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        final Playlist audioPlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and a
     * phone radio for ringtones. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type. An invalid row leaves the item null and shows the
     * could-not-get message.
     */
    private void setRingtoneOrSound(int index, int type) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty messages are ignored. One Toast is kept and its text replaced, so quick repeats update
     * the same toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the text color of the toolbar_theme attribute when it is defined and keeps the
     * previous value otherwise; any other value is used as given. SRC_IN tints the icons in that
     * color while keeping their shape.
     */
    private void applyToolbarColors(int contrastTextColor) {
        if(contrastTextColor == -1) {
            int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(colorTheme != 0) {
                Context theme = ThemeUtils.getThemedContext(this, colorTheme);
                currentToolbarColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            currentToolbarColor = contrastTextColor;
        }
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        toolbarTextColor = currentToolbarColor;
        if(toolbarTheme != 0) {
            Context toolbarThemeEnum = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarTextColor = ThemeUtils.getSecondaryColor(toolbarThemeEnum, currentToolbarColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(currentToolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(currentToolbarColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if(stopImage != null) {
            stopImage.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The file name used for every load, save and expand request to the playlist manager.
     */
    private static final String PLAYLIST_FILENAME = "Radio134913_playlist.json";
}
