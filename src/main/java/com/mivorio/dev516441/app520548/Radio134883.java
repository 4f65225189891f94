/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, previous and next intents.
 * AudioServiceReceiver turns the service's local broadcasts into button, title, time and list
 * updates. PlaylistManagerReceiver swaps in playlists that Radio134883_PlaylistManager loads or
 * expands. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so live updates arrive only between those two calls. Context menu actions
 * cover ringtones, sharing, track-info dialogs and cache downloads, and permission requests that
 * span a round trip are held in the pending fields.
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
 * Acts as the click listener for the player buttons and as both PlaylistAdapter callbacks for row
 * taps and row context menus. refreshPlaylistAdapter passes this activity to the adapter as those
 * listeners, which is how the callbacks are wired up.
 */
public class Radio134883 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays null until playerConnection connects and is set to null again in onDestroy.
     * Broadcasts, clicks and menu actions can arrive before binding finishes, so nearly every use
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * Connection for the AudioService bound in onStart and playTrack. Its connect callback is
     * where this activity's playlist and the service's playlist are reconciled and where any
     * pending autoplay happens.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service instance is read from its
            // serviceRef. That value may be null, which is why every step below checks
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Paints title, time and buttons at once instead of waiting for the next broadcast. If
            // the service is already paused on this playlist, the elapsed time starts blinking
            // again.
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. A player with no playlist or an empty one gets this
            // activity's list. A player whose list matches this one becomes the source: the field
            // and the adapter are pointed at the service's instance, so index and state changes
            // made by the service show here. A player holding a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Computed after the hand-over above, so it compares against whatever playlist the
                // service holds now.
                boolean playerSynced = playlist.matches(audioService.getPlaylist());
                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // the general autoplay request. Playback starts only when the player is stopped,
                // or is paused on a different playlist; a player paused on this playlist stays
                // paused. Both flags are cleared after this one check. refreshPlaylistAdapter runs
                // the same check, and whichever of the two first sees both a playlist and a
                // service consumes the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playerSynced)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playerSynced)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears only the bound flag, which onStart and playTrack consult before binding.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Connection for the audio cache service. On connect it records the service and adjusts the
     * service's cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before the service is asked to merge and delete the
            // file named by LEGACY_CACHE_FILENAME.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(LEGACY_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Non-null only while registered with broadcastManager. onStart creates and registers it;
     * onStop unregisters it and sets it back to null so the next start registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receives the player's local broadcasts: state changes, position ticks, now-playing text
     * changes and errors. TRACK_CHANGED is also in the filter but causes no update here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays something other than this
            // activity's playlist. Otherwise playback started from another screen would drive
            // these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of an enum constant. A missing extra or an unknown
                // name makes it throw instead of reaching the default case.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // A new track is loading. The title is taken from the service, the pause
                    // button is shown, blinking stops, and the bar and time are reset to zero
                    // before position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track text, so
                        // that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the elapsed time. Playing, Preparing
                    // and Stopped each stop the blink again.
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // All rows are rebound after every state change, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing. The time text is updated
                // even when the layout has no seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A real text that
                // arrives while the service is stopped becomes a blank title, unless the title
                // currently shows the no-track text. Example: stopped with the title "Song" gives
                // an empty title; stopped while showing no-track displays the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop cycle as audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The visibility the next blinker tick will apply. Each tick flips it, so the time text
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Toggles the elapsed time text on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // With no time view there is nothing to blink, and the flag is left unchanged until
            // the view exists.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so its runnables run on the main thread's looper.
     * showTrackInfo and the track-info fallbacks post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the position from the service once, paints it, and re-posts itself one second later
     * only while the service reports playing. The loop therefore ends by itself on pause or stop,
     * and updatePlaybackUi restarts it. It posts on the seek bar when there is one and on the time
     * view otherwise, which is why onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00 instead of being formatted.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * May stay null, and the progress code then updates only the time text. onStop clears it so
     * that resetProgress looks it up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Name of the older cache file that the cache connection merges into audio_cache.dat.
     */
    private static final String LEGACY_CACHE_FILENAME = "Radio134883_cache.dat";

    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and playlist index kept while
     * waiting for a permission answer. Both are -1 when nothing is pending, and every assignment
     * sets the two together.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private CacheConnectionTask cacheLoader;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Keys under which setPlaylistMode and setRepeatMode store the chosen mode's enum name in the
     * getPrefs file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared by all instances. isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private int swatchColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * in onSaveInstanceState, and compared with the no-track string by AudioServiceReceiver.
     */
    private String statusText;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set on connection.
     * onStart binds only when both are false, so repeated starts do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private PlayerType streamType = PlayerType.STREAM;
    private static boolean analyticsEnabled = true;
    private TextView trackTitleView;
    /**
     * Rotation of the default display read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * -1 until onCreate reads the accent color. The value is also passed to AppInfo.getAppName
     * when building fallback share text.
     */
    int appColor = -1;

    // Request codes for the storage permission
    private static final int SETTINGS_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int SETTINGS_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int SETTINGS_PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Replaced by applyToolbarTheme once a theme color is found; until then this initial value
     * stays in place.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * The ringtone, notification and alarm flags start false. onCreateTrackContextMenu offers an
     * action, and onContextItemSelected acts on it, only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the action bar with its own icon. When false, the
     * item is removed from the menu.
     */
    private boolean shareMenuAsAction = true;
    /**
     * -1 means no track was requested. onCreate fills it from the AutoPlayTrack extra, and the
     * first autoplay check sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh creation that was not launched from a notification. It is cleared the
     * first time the autoplay check runs.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist that the manager service must load or
     * expand, rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * The item whose info is being fetched for dialog 3. It is saved as a Parcelable so onCreate
     * can tell that a fetch was under way, and it is cleared when the info is shown or the fetch
     * is cancelled.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * trackTitle through trackDescription hold the text that dialog 2 displays. setTrackInfo fills
     * them, and they are saved and restored with the instance state so the dialog can be rebuilt.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the track-info dialog. It is saved only while the dialog is showing and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * isNewHtml compares a live stream's uri against this value, and an equal uri skips the
     * metadata fetch. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Receives results from Radio134883_PlaylistManager: loaded, not loaded, saved, expanded and
     * errors. It installs each new playlist in this activity, the adapter and, when appropriate,
     * the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playerSynced = true;
            if ("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. The new list is pushed to the
                // player only when the service exists and either holds no playlist or holds one
                // matching the old list. A player busy with another playlist keeps it, and a null
                // service also yields false, which avoids calling setPlaylist on null.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playerSynced = false;
                }
                // Loaded playlists always start with repeat off and the default shuffle mode,
                // overriding whatever modes the loaded object carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                // The manager passes the playlist through its static getCurrentPlaylist instead of
                // the broadcast itself. Null means there is nothing to apply.
                Playlist loadedPlaylist = Radio134883_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlayer carries the playing index into the new list, the adapter then
                    // rebinds to it, and savePlaylist asks the manager to write it to
                    // Radio134883_playlist.json.
                    syncPlayer(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so a new one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playerSynced = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist loadedPlaylist = Radio134883_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayer(playlist);
                    refreshPlaylistAdapter();
                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure hides the spinner. Other statuses, or an error with no
                // status, leave the UI as it is, and valueOf throws on a name outside
                // PlaylistStatus.
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time back to visible, since the blinker may have left it hidden
     * mid-cycle. Nothing happens while the time view is missing.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then sets both the bar and the time to
     * zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The message is stored in statusText first, so it is kept, saved and compared even when the
     * title view cannot be found.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * True when the service exists and holds a playlist matching this one. Most updates driven by
     * the service are gated on this.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the result is true.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Keeps one Toast instance and changes its text for each message. A null or empty message
     * shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Applies the mode to this playlist and to the service's current playlist, which may be a
     * different object. It then stores the enum name with a synchronous commit and shows the
     * message, if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL, the value it starts from. The result seeds every playlist built or
     * loaded here, and drives the shuffle toggle when no playlist exists.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode through the service's setter and directly on the local playlist, then persists
     * it and shows the message like setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent starts
     * the service. The intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.action.SAVE", null, this, Radio134883_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134883_playlist.json");
        Radio134883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without fromResources, carrying the folder, the
     * source, both modes and this class name as its id. It then sends the four resource array ids
     * so the service can fill the playlist, and asks it to save to the JSON file afterwards.
     * PLAYLIST_EXPANDED or an ERROR broadcast later ends the spinner started at the end of this
     * method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134883_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio134883/radio_playlist_14";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getDefaultPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio134883_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134883_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134883_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134883_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134883_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134883_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Hands the new playlist to the player, carrying over the current track position
    private void syncPlayer(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. When the service holds a playlist
        // that is not the same object as the playlist field, that playlist must match the new one,
        // or the method returns without touching the player.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.equals((Object) playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // The current index is taken from the service's list. If that index is -1, or
                    // points at a different item than the one now playing, the playing item is
                    // searched for in the new list, first as an item and then by uri. Example: the
                    // service says index 4, but the playing item sits at 6 in the new list, so 6
                    // is set.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service held a
                // playlist, including when it was the same object.
                newPlaylist.playbackState = audioService.getState();
            }
            // Unless the early return fired, the service then receives the new list with player
            // type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Acts only when the service plays this playlist. A service with no track just shows 0:00, and
     * the buttons are updated from isPlaying in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is pulled from the service only when trackTitleView is null. playTrack
                // clears that field for exactly this reason, and setTrackTitle then finds the view
                // again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                // While playing, the one-second progress loop is restarted. Any pending run is
                // removed first, so two loops never overlap on the time view.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Finds the time view on first use and writes to it only when it exists.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The requested state counts as playing only if the service is on this playlist. Play and
     * pause then swap visibility, so exactly one of them shows when both exist. Example: true for
     * another screen's playlist shows play and hides pause.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (isPlaying && isPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service to turn the file name into a path, and then checks that the file
     * exists on disk. A null or empty name gives false.
     */
    private boolean isCachedFileAvailable(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a null string never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The first call creates the adapter with this activity as click and menu listener and the
     * radio row layout. Later calls only swap the playlist. It then restores the scroll position
     * and runs the same one-time autoplay check as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134883);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean playerSynced = false;
            if (autoPlayTrack >= 0) {
                playerSynced = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerSynced)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                playerSynced = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerSynced)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Reads the activity's own preferences from getPreferences, a different file from getPrefs.
     * The default position is 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), along with the
     * playlist's playback state name and current index. Nothing is written without a layout
     * manager.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the title followed by the non-empty artist, album and year in parentheses, separated
     * by commas, then appends the uri for remote items. With no title, the uri alone is used. The
     * result is then wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                nowPlayingText = title;
                String p1 = item.artist;
                String p2 = item.album;
                String p3 = item.year;

                boolean hasP1 = (p1 != null && p1.length() > 0);
                boolean hasP2 = (p2 != null && p2.length() > 0);
                boolean hasP3 = (p3 != null && p3.length() > 0);
                // Example: title Song, artist A, no album, year 1999 and a remote uri u give "Song
                // (A, 1999) u". With only an album X the text is "Song (X)".
                if (hasP1 || hasP2 || hasP3) {
                    nowPlayingText += " (";
                    if (hasP1) {
                        nowPlayingText += p1;
                        if (hasP2) {
                            nowPlayingText += ", " + p2;
                        }
                        if (hasP3) {
                            nowPlayingText += ", " + p3;
                        }
                    } else if (hasP2) {
                        nowPlayingText += p2;
                        if (hasP3) {
                            nowPlayingText += ", " + p3;
                        }
                    } else if (hasP3) {
                        nowPlayingText += p3;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * recorded in startProgressWhenReady for onCreateOptionsMenu to apply.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and drops any deferred request in either case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * -1 asks for the text color of the toolbar theme. If that theme attribute does not resolve,
     * toolbarColor keeps its previous value.
     */
    private void applyToolbarTheme(int primaryDarkColor) {
        if (primaryDarkColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryDarkColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = primaryDarkColor;
            }
        } else {
            toolbarColor = primaryDarkColor;
        }

        toolbarTint = toolbarColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        // The chosen color tints the play, pause and stop icons with SRC_IN and colors the title
        // and time text. Each view is looked up fresh, and missing ones are skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(toolbarColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. With the grant in place, the pending ringtone request
        // resumes, and it may still ask for storage permission. Without the grant, the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play gives this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the local selection moves and the list redraws, and playback does not start.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles shuffle. SEQUENTIAL switches to SHUFFLE, and any other mode switches to
            // SEQUENTIAL. Without a playlist, the default mode decides.
            if ((playlist != null ? playlist.shuffleMode : getDefaultPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134883_activity_title);

        // Inflates the radio controls into the music_controls stub. NO_ID as the inflated id lets
        // the inflated layout keep its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View contentView = viewStub.inflate();
            if (contentView == null) {
                viewStub.setVisibility(View.GONE);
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

        // setHasFixedSize tells RecyclerView that changes to its items do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAccentColor(this);
        }

        boolean restoredGettingTrackInfo = false;
        // Restores the track-info dialog fields, the title text and the refresh flags. A restored
        // gettingTrackItem shows that a track-info fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoredGettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoStartOnCreate = false;

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is requested only on a fresh launch that did not come from the notification.
        // Recreation or a notification tap leaves playback as it is.
        autoStartOnCreate = (savedInstanceState == null && !fromNotification);
        autoPlayOnStart = autoStartOnCreate;

        // When the manager is not already loading, an expandable playlist is loaded from
        // Radio134883_playlist.json, and the result arrives in PlaylistManagerReceiver. A
        // non-expandable playlist is built right here from the resource arrays and shown at once.
        if (!Radio134883_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134883_track_types, R.array.Radio134883_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The value becomes zero while a
                // track-info dialog is showing or its fetch is being restored.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoredGettingTrackInfo) {
                    maxAge = 0;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.action.LOAD", null, this, Radio134883_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134883_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Radio134883/radio_playlist_14";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio134883_track_files, R.array.Radio134883_track_titles, R.array.Radio134883_track_descriptions, R.array.Radio134883_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getDefaultPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running, and its broadcast will deliver the playlist. The flags
            // are recomputed only on a fresh start, because saved state already carries them, and
            // a running expansion shows the spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134883_track_types, R.array.Radio134883_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio134883_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info in the inflated audio_track_info view, which onPrepareDialog
        // fills. Closing it with OK or by cancelling clears showingTrackInfo. Dialog 3 is the
        // indeterminate progress shown while info is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            // Cancelling the progress dialog cancels the fetch task and removes the dialog, so the
            // next request builds a new one. Without a running task, the cancel does nothing
            // further.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu adds rows with the list position as item id and the action as
        // group id, so -1 means the item did not come from the list.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            // Every known group returns true, even when its feature flag is off and nothing was
            // done. Unknown groups go to the superclass.
            boolean handled = false;
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // Each sound type first needs system-settings write access. Without it, the
                    // request is parked in the pending fields and the settings screen is offered.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                // Shares the row's now-playing text as plain text, falling back to the app name
                // inside the listening_to string.
                case 4: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(listIndex);
                            if (item2 != null) {
                                String title = getNowPlayingText(item2);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
                    break;
                // Remembers the item and opens the progress dialog. onPrepareDialog for id 3 then
                // starts the fetch.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(listIndex);
                        if (item2 != null) {
                            gettingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Only downloadable items that are not live streams qualify. The download is set
                // up with a deferred PLAY intent, so the service can play the file once it
                // arrives.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(listIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Extras are ignored when the system matches PendingIntents. Each
                            // PendingIntent therefore gets its own code from RequestCodes.next, so
                            // one row's request does not reuse another row's intent.
                            int requestCode = RequestCodes.next();
                            Playlist activePlaylist = playlist;
                            String title = item2.title;
                            // The deferred PLAY intent carries the row index, player type 3, the
                            // playlist id, the manager's action prefix and any non-empty title. It
                            // also carries a PendingIntent that reloads the saved playlist file.
                            Intent playLoadedItem = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                            playLoadedItem.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", listIndex);
                            playLoadedItem.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null) {
                                playLoadedItem.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            playLoadedItem.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134883_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playLoadedItem.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio134883_PlaylistManager.createLoadIntent(this, "Radio134883_playlist.json");
                            playLoadedItem.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playLoadedItem, 0);
                            if (pendingIntent != null) {
                                // A bound cache service gets the request directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the cache service with
                                // the same deferred intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues the download without autoplay, through the bound service or a DOWNLOAD
                // intent, under the same rule for downloadable items that are not live streams.
                case 12: // Queue download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(listIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent to fall back on.
                case 13: // Stop download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(listIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the player's current track in this
                // playlist; other rows are ignored.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean playerSynced = playlist.matches(audioService.getPlaylist());
                        boolean selected = playerSynced && playlist.isCurrentIndex(listIndex);
                        if (selected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean playerSynced = playlist.matches(audioService.getPlaylist());
                        boolean selected = playerSynced && playlist.isCurrentIndex(listIndex);
                        if (selected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resetting the current row also rewinds the service. Any row's cached progress is
                // set to 0 when the cache service is bound, and the list redraws only when
                // something changed.
                case 18: // Reset playback
                    if (audioService != null && playlist != null) {
                        boolean playerSynced = playlist.matches(audioService.getPlaylist());
                        boolean selected = playerSynced && playlist.isCurrentIndex(listIndex);
                        if (selected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(listIndex);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareMenuAsAction set, share is pinned to the action bar with its icon; otherwise
        // the item is removed.
        if (shareMenuAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while needRefreshAction is set, and a spinner deferred by
        // showRefreshAction starts now. Otherwise the item is removed and refreshMenuItem is
        // cleared, so the show and hide calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio134883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same contentAdLayout container that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {

        // Cancels any running track-info fetch and drops the references to the task, the item and
        // the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Prefers the service's now-playing text, skipping the no-track placeholder, and
                // appends the uri of a remote item. Without a loaded track it uses the playlist's
                // current item, and otherwise the app name inside the listening_to string.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    String nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    shareText = nowPlaying;
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Shuffle items set the mode without a toast and leave handled false, so the
            // superclass also sees them. Repeat items do the same only when there is no playlist.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expansion ends in
                // refreshPlaylistAdapter, which restores it.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        // Because of the short-circuit, the superclass runs only for items this switch left
        // unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll, state and index each time the screen pauses, so restoreListScroll
        // can return to them.
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of artist, album, year, stream status and description is shown with its heading and
        // divider only when its text is non-empty. Example: setTrackInfo always blanks artist,
        // album and year, so those rows are hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced with the track_has_no_title string.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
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
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // earlier would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Picks a fetcher by the kind of item and stores it in trackInfoTask, where the cancel
            // listener and onDestroy can stop it.
            AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream fetches stream metadata unless its uri equals lastBadHtml. In
                    // that case dialog 2 opens at once with empty metadata.
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        Radio134883MetadataListener listener = new Radio134883MetadataListener(this, item);
                        MetadataTask streamInfoTask = new MetadataTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackItem = item;
                Radio134883TrackInfoListener listener = new Radio134883TrackInfoListener(this, item);
                // Asset files open from the playlist folder. Example: folder
                // Radio134883/radio_playlist_14 and uri a.mp3 give
                // Radio134883/radio_playlist_14/a.mp3. A null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and posts the
                        // fallback that shows the item without tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio134883TrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }
                // Any other item is treated as a URL and its info is fetched from the uri.
                StreamInfoTask urlInfoTask = new StreamInfoTask(listener);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the failure runnable is posted.
            if (handler != null) {
                handler.post(new Radio134883TrackInfoFailure(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the requestType values that setRingtoneWithPermission passes. A
        // grant applies the matching sound type to the pending index.
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SETTINGS_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SETTINGS_PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared whatever the answer, including for codes that the
        // superclass handled.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only when the playlist is expandable.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause sets the flag back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // not written, and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. serviceBinding blocks a
        // second bind until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so they receive only broadcasts
        // sent inside this app.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134883.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has an effect here only when audioService still holds a service from an earlier
        // connection. A new binding updates the UI from onServiceConnected instead.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio134883_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // progressUpdater may be posted on either view, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing the cached views makes the helpers look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {

        if (playlist != null) {
            // The playlist index moves first. The item is then read from the adapter, so a
            // position the adapter lacks plays nothing even though the index has already changed.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi pull the new title from the service.
            trackTitleView = null;
            // Without a binding, the same PLAY intent is used to bind; the UI then updates from
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group ids here are the ones onContextItemSelected switches on, and the item id is
        // the position. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option needs the device to have a phone.
            if (ringtoneEnabled && hasCellularData()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasCellularData() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True when no TelephonyManager is returned or the phone type is anything other than
        // PHONE_TYPE_NONE.
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Gives the label used in the error messages. Any type other than ringtone, notification
        // or alarm throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRingtoneWithPermission(int requestType, int playlistIndex) {

        pendingRequestType = requestType;
        pendingItemIndex = playlistIndex;

        // Without storage permission, the request stays pending. A rationale dialog appears first
        // if the system says one is due; otherwise permission is requested directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio134883.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // requestType doubles as the permission request code, which lines up with the 1 to
                // 3 cases in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            return;
        }

        // With permission already granted, the sound is set at once and the pending state is
        // cleared.
        switch (requestType) {
            case 1:
                setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        // The same listener handles OK and Cancel and tells them apart by the which argument.
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        // The request is parked here and resumed in onActivityResult once the user returns from
        // the settings screen.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package uri opens this app's
                        // settings page, and the result returns with code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void setAsRingtone(int playlistIndex, int type) {
        // Checks storage, playlist, index and item in that order and shows a message at the first
        // failure. A live stream cannot be used as any sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularData() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryDarkColor) {
        // -1 means no background color was supplied, and the controls keep their current
        // background.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read without any null check in both callbacks, so it must be set before execute.
         */
        Radio134883 owner;

        @Override
        protected final Object doInBackground(Object[] argv) {
            // Runs off the main thread and reads owner's fields directly. The loops check
            // isCancelled for each item, so cancel(true) from onStop stops them between items.
            Playlist currentPlaylist = owner.playlist;
            boolean anyTrackUpdated = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playerSynced = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the player is on another playlist, each row is compared against an
                    // empty item.
                    AudioItem currentItem = playerSynced ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // An item marked cached loses the flag when caching is disabled or
                                // its file is missing.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        anyTrackUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged item is flagged when its file
                                    // exists, and otherwise reset to NONE.
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    anyTrackUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the download queue again when auto
                                // download is on.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playerSynced || !isCurrentItem)) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // once it is no longer the player's current item.
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    anyTrackUpdated = true;
                                }
                            }
                            // The player's current item mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playerSynced && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    anyTrackUpdated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    anyTrackUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flags and downloaded states are
                    // reconciled.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        anyTrackUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    anyTrackUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return anyTrackUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list redraws only if some item changed and the task was not cancelled.
            if (!isCancelled()) {
                if (updated && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata data) {
        String shoutcastText;
        // Only a non-null result that is not the same object as TrackMetadata.empty() counts as
        // metadata.
        if (data != null && data != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (data.getSongTitle().length() > 0) {
                // Example: item title Station and song Tune give "Station", two line separators,
                // then "Tune". An empty song title leaves the item title alone.
                trackTitle = item.title + newline + newline + data.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // The first status line reads online when status is non-zero. Current and unique
            // listeners, peak, max and bitrate follow, one per line.
            shoutcastText = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Artist, album and year are always blanked, so onPrepareDialog hides those rows.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata data) {
        // Clears the fetch state right away, so the cancel listener and onDestroy find no task.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Posting through the handler runs the dialog work on the main thread, whatever thread
            // calls this.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3, rather than dismissing it, makes the next fetch build a
                    // new progress dialog. Dialog 2 is filled by onPrepareDialog when showDialog
                    // runs.
                    removeDialog(3);
                    setTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
