/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * optional help from a bound AudioCacheService for downloaded files. onCreate either builds the
 * playlist directly from resource arrays or asks Radio134920_PlaylistManager to load or expand it,
 * and results come back as local broadcasts. onStart binds the audio service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the UI only reacts to
 * events while the screen is started. The fields playlist and audioService are shared by every
 * path; most actions first check that the service's playlist matches this one. Track info uses two
 * managed dialogs, and setting a sound runs through a chain of permission prompts keyed by
 * pendingRequestCode and pendingRingtoneType.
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
 * The activity is its own click listener for the transport buttons and also serves as the
 * adapter's track-click and context-menu callbacks, which is why refreshPlaylistAdapter passes
 * `this` three times when it builds the PlaylistAdapter.
 */
public class Radio134920
        extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.ContextMenuListener
{
    // static members
    private static boolean defaultFlag = true;
    /**
     * One helper instance is shared by every instance of the activity; isParentReachable asks it
     * whether the parent screen can be reached, using the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    // instance members
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view was not found. It is
     * saved under "StatusText" and restored in onCreate. The Stopped handling compares it with the
     * no_track string so that a "no track" message survives a stop, while any other title is
     * blanked.
     */
    private String statusText;

    /**
     * -1 means no colour has been chosen yet; onCreate then takes the accent colour from AppInfo.
     * The value is later passed to AppInfo.getAppName when share text falls back to the app's
     * name.
     */
    int themeColor = -1;
    /**
     * Carries the sound group (1, 2 or 3, from the context menu) across the permission dialogs and
     * the system settings screen. It is also used as the runtime-permission request code, so
     * onRequestPermissionsResult can match it. -1 means nothing is pending, and every exit path of
     * the flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index that the sound-setting flow will hand to startSetRingtoneService as
     * its trackIndex. It is set together with pendingRequestCode and cleared together with it;
     * onActivityResult resumes the flow only when both are not -1.
     */
    private int pendingRingtoneType = -1;
    private PlayerType streamSource = PlayerType.STREAM;

    /**
     * Taken from the binder in onServiceConnected. It stays null until the first connection and is
     * cleared only in onDestroy, so almost every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered with localBroadcastManager. onStart
     * registers it only when null and onStop unregisters it and sets it back to null, so the
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection connects and cleared on disconnect. When it is null, the
     * context-menu download and delete actions fall back to starting AudioCacheService with an
     * intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * onStop cancels this background reconciliation and drops the reference so that it never posts
     * results to a stopped screen.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. It must exist before onStart registers or onStop unregisters any
     * receiver, which the activity lifecycle order guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated once in onCreateDialog for the track-info dialog (id 2). onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll view to keep the position across recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved and restored with the instance
     * state, reset to 0 by showTrackInfo for a new track, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the sections of the track-info dialog. A null or empty value hides that
     * section's heading, separator line and text together. setTrackInfo always sets artist, album
     * and year to empty, so those sections stay hidden for info produced in this class.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose information is being fetched. It is set before showDialog(3) and saved as a
     * parcelable under "GettingTrackInfo"; a non-null value after restore makes onCreate treat an
     * info fetch as in progress. It is cleared when the fetch finishes, fails, or the progress
     * dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, of whichever task type onPrepareDialog chose. Cancelling the
     * progress dialog or destroying the activity cancels it and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri by hasNewBadHtml: a live stream's metadata is fetched only when
     * its uri differs from this value. Saved and restored under the key "LastBad7Html"; when null,
     * every non-null uri counts as new.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expansion. In
     * that case the playlist is loaded and expanded by the playlist manager service, saved again
     * in onStop, and the ad is refreshed on restart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed once,
     * either when the service connects or when refreshPlaylistAdapter runs with a bound service,
     * whichever first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the menu's refresh item only while the menu keeps it; otherwise null, and then
     * showRefreshAction and hideRefreshAction cannot touch any item and only update
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * replays it. It is saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable, and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The OK button and cancel clear it. After a
     * restore, a true value makes onCreate ask the playlist manager for a fresh load, with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. When the service already holds a matching playlist, this field
     * is replaced by the service's object, so both sides share one current index and playback
     * state.
     */
    private Playlist playlist;
    private CacheConnectionTask cacheBinding;

    /**
     * Control views are looked up lazily by the helpers that use them. onStop sets seekBar and
     * trackTitleView to null so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is reused so that rapid shuffle or repeat messages replace the visible text
     * instead of queueing one toast after another.
     */
    private Toast toast = null;
    /**
     * applyToolbarTheme overwrites both colours. When it is called with -1 and the toolbar theme
     * attribute resolves to 0, resolvedColor keeps its previous value.
     */
    private int resolvedColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. onStart binds only when both are false, so a connection still in
     * progress is not requested twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * None of these flags is reassigned in this class. So the track context menu offers only track
     * info and share, and the ringtone, notification and alarm branches of onContextItemSelected
     * do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blinker tick, so the elapsed-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. showTrackInfo and the info-failure paths use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayOnStart and is reset to -1 after one attempt, whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for the audio service. On connect it either hands this screen's playlist to
     * the service or adopts the service's matching playlist, and then performs at most one
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(
                ComponentName className,
                IBinder rawBinder)
        {
            // The binder is expected to be a ServiceBinder. The service reference it holds is
            // checked for null in the steps below, so a null result only skips the playlist
            // handling.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlist is adopted, so a service already playing
            // this list shows its title, time and paused blink at once.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist())
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinker();

            // A service with no playlist, or an empty one, receives this screen's playlist without
            // starting playback. A service holding a matching list keeps its own object: this
            // screen switches to it and the adapter is re-pointed, so row states follow the
            // service's current index.
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(audioPlaylist))
                {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // Computed after the adoption above. Example: the service is paused on another
                // station list and autoPlayTrack is 2; samePlaylist is false, so track 2 plays. If
                // the service is paused on this same list, nothing plays, but both auto-play flags
                // are still cleared.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag drops here. audioService keeps its last reference until onDestroy,
        // and serviceBinding stays as it was.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. On connect it selects the shared cache data file
     * first and then calls mergeAndDelete with this screen's own cache file, so the current file
     * is in place before the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(
                ComponentName className,
                IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134920_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinker
    private Blinker blinker = new Blinker(new Runnable() {
        // Runs on each blinker tick. It does nothing until currentTimeView has been looked up, and
        // each run shows or hides the time text and flips blinkVisible for the next tick.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service's position, then reposts itself one
     * second later only while the service reports playing. A pause or stop therefore ends the loop
     * on its own, and onStop removes any pending run from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is still given -1,
                    // which SeekBar clamps to 0, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the loop is reposted
                    // on currentTimeView, which setCurrentTimeText looks up just before.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when the cache service is bound, the path is non-empty, and the file that
     * getFilePath maps it to exists. Null or empty paths return false without touching the file
     * system.
     */
    static boolean isInCache(Radio134920 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    // Audio listener classes
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every audio event is ignored unless the service's playlist matches this screen's
         * playlist, so playback started from another screen never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            // STATE_CHANGED carries the state name. Enum.valueOf throws for a null or unknown
            // name, so the sender must use the AudioService.PlaybackState constant names.
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the now-playing text and the pause button, stops any
                    // blinking and zeroes the progress, so a new track never starts with the old
                    // position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped keeps a "no track" message but blanks any other title. Example:
                    // statusText "Song A" becomes ""; statusText equal to no_track stays as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;

                    // Paused shows the play button and starts the blinker; Playing and Preparing
                    // stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so each row's play or pause marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Seek positions missing from the intent read as 0. The time text is updated
                    // whether or not the seek bar has been looked up.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty now-playing text becomes the no_track message. While the service is
                // stopped, non-empty text is blanked unless the status already shows no_track,
                // following the same rule as the Stopped state.
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null)
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";

                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch; TRACK_CHANGED matches no branch and has no
                // effect. A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist track with the
     * files on disk and with the current playback state. It returns true when any record changed,
     * and onPostExecute then redraws the list. The radio field must be set before execute, since
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134920 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean fullSync = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // File existence is checked only when caching is enabled. With caching disabled,
                // fileExists stays false, so every kept flag is reset and every downloaded record
                // goes back to NONE.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service reference, playing and paused states are also written. Without
                // one, only keep flags and downloaded states are corrected, in the branch further
                // down.
                if (radio.audioService != null) {
                    // When this playlist is not the one playing, the current track is
                    // AudioItem.empty(), so isSameAs is not expected to match any row.
                    boolean isPlaylistPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();

                    // The loop checks cancellation on every track, so onStop's cancel ends it
                    // early. Null items are skipped.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        boolean sameTrack = track.isSameAs(currentTrack);
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem item = radio.audioCacheService.getItem(uri);

                            // A track flagged to keep stays flagged only if caching is enabled and
                            // its named file exists. Otherwise the flag is cleared and a redraw is
                            // requested.
                            if (item.cached) {
                                // if track is flagged to keep,
                                // check if downloaded file exists
                                boolean fileExists = false;
                                if (autoDelete) {
                                    if (radio.audioCacheService != null) {
                                        if (item.fileName != null) {
                                            if (item.fileName.length() > 0) {
                                                File cacheFile = new File(radio.audioCacheService.getFilePath(item.fileName));
                                                if (cacheFile.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                }

                                // reset keep flag if file does not exist
                                // or if caching is not enabled
                                if (!fileExists) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    fullSync = true;
                                }
                            } else {
                                // if track is marked as downloaded but is not
                                // flagged as keep, check if file still exists
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (autoDelete) {
                                        if (radio.audioCacheService != null) {
                                            if (item.fileName != null) {
                                                if (item.fileName.length() > 0) {
                                                    File cacheFile = new File(radio.audioCacheService.getFilePath(item.fileName));
                                                    if (cacheFile.exists()) {
                                                        fileExists = true;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // flag an existing file to keep,
                                    // otherwise clear the cache state
                                    if (fileExists) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    fullSync = true;
                                }
                            }

                            CacheItem.CacheState state = item.state;
                            // With auto-download on, queued tracks are handed to queueDownload,
                            // but only if they are downloadable and not live streams, because a
                            // live stream has no finite file.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // if autoDownload enabled, download queued
                                // tracks if track is not live stream
                                if (track.isDownloadable()) {
                                    if (!track.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(track.uri);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !sameTrack)) {
                                // if playing or streaming, stop the current
                                // operation if not the current playing track
                                radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                fullSync = true;
                            }
                        }

                        // if current track, update state depending
                        // on playing or paused state
                        if (isPlaylistPlaying && sameTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming())
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                fullSync = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                fullSync = true;
                            }
                        }
                    }
                } else {
                    // if not playing, only keep or delete states are set
                    int trackCount = radio.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem item = radio.audioCacheService.getItem(uri);

                            boolean fileExists = false;
                            if (autoDelete) {
                                if (radio.audioCacheService != null) {
                                    if (item.fileName != null) {
                                        if (item.fileName.length() > 0) {
                                            File cacheFile = new File(radio.audioCacheService.getFilePath(item.fileName));
                                            if (cacheFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                }
                            }

                            // A kept track whose file still exists is skipped with continue, so it
                            // does not set fullSync.
                            if (item.cached) {
                                // reset keep flag if file does not exist
                                // or if caching is not enabled
                                if (fileExists)
                                    continue;
                                radio.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                // flag an existing file to keep,
                                // otherwise clear the cache state
                                if (fileExists) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            fullSync = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return fullSync;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean fullSync = (Boolean)o;
            if (!isCancelled()) {
                if (fullSync) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio134920_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its current background. The
     * body colour is passed on unchanged, and applyToolbarTheme treats -1 as "resolve the colour
     * from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The order matters: the broadcast manager is set first, the controls stub is inflated before
     * the buttons are looked up, saved state is read before the playlist source is chosen (because
     * it affects the manager's maximum age), and the theme is applied last, once all tinted views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134920_activity_title);

        // The controls stub is replaced by the radio controls layout. An inflated id of -1
        // (View.NO_ID) keeps the layout's own root id. If inflation returns null, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons already held are kept; each button found gets this activity as its click
        // listener, which dispatches on view id in onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler view, since it is used without a null check here
        // and in several later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAccentColor(this);

        // showingInfo records that an info fetch was in progress when the state was saved.
        // Together with showingTrackInfo, it forces a fresh playlist load below.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so the bar keeps its last text before the service
            // connects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Without an intent, autoPlayTrack keeps its -1 default and the launch is treated as
            // not coming from a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: after a rotation savedInstanceState is non-null, so this is false and playback
        // is not restarted; a launch from the notification is also false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Check the playlist manager status
        if (!Radio134920_PlaylistManager.isLoading(this))
        {
            // When the manager is not already loading, an expandable list is requested from the
            // manager service, and a plain list is built here from four parallel resource arrays
            // and shown immediately.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio134920_track_types,
                    R.array.Radio134920_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It drops to 0 when track info was
                // open or being fetched, so the manager does not serve a stored copy.
                long maxAgeMillis = 24L * 60L * 60L * 1000L; // 1 day
                if (showingTrackInfo || showingInfo)
                    maxAgeMillis = 0;
                Intent plmIntent = new Intent("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.action.LOAD", null, this, Radio134920_PlaylistManager.class);
                plmIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134920_playlist.json");
                plmIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(plmIntent);
            }
            else {
                // The playlist is built from the files, titles, descriptions and types arrays,
                // under the fixed asset folder. Its id is the class name, so it is the same on
                // every launch. Repeat starts OFF, and the shuffle order comes from
                // getPlaylistOrder.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Radio134920/radio_playlist_32";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Radio134920_track_files,
                        R.array.Radio134920_track_titles,
                        R.array.Radio134920_track_descriptions,
                        R.array.Radio134920_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already loading, usually for an earlier instance of this screen, so
            // no second load is started. On a fresh start the expandable flag is computed here,
            // because no saved state holds it; the result will arrive as a broadcast once onStart
            // registers the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio134920_track_types,
                        R.array.Radio134920_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh spinner is requested. Since the menu does
            // not exist yet, showRefreshAction only sets progressWhenReady for onCreateOptionsMenu
            // to replay.
            if (Radio134920_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAd);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme resolve text colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens whose playlist is expandable refresh the ad on restart.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAd);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start, so a change made on another
        // screen applies when returning.
        streamSource = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive audio events
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop nulls the field
            // after unregistering, so repeated starts never stack duplicate receivers.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // The filter covers the manager's load, not-loaded, saved, expanded and error broadcasts,
        // all handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // On the first start audioService is still null, so this does nothing. After a restart it
        // holds the reference from the earlier binding, because onStop does not clear it, so the
        // controls refresh at once.
        updateNowPlayingUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playlist state are written to preferences on every pause, so
        // restoreListScroll can return to them later.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The scroll offset is read from the
     * live dialog view only while the track-info dialog is open; otherwise the last stored value
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs in order: save an expandable playlist unless the manager is already saving, cancel the
     * cache pass, unbind, unregister all three receivers, stop the progress loop, and drop the
     * view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isSaving = Radio134920_PlaylistManager.isSaving(this);
            if (!isSaving)
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the audio event receiver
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

        // The progress loop may be posted on either view, depending on whether the seek bar was
        // available, so both views have it removed.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Nulling trackTitleView makes updateNowPlayingUi rewrite the title after a restart, since
        // it only sets the title when this reference is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before super.onDestroy, so its listener cannot show dialogs
        // for a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 is an AlertDialog around the inflated track-info view; both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while info is fetched.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case 3:
                // Progress dialog shown while the track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next request
                        // creates it again and onPrepareDialog starts a new fetch. With no task
                        // running, cancelling only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Managed dialogs are prepared on every showDialog. For id 2 the stored info fields are copied
     * into the view. For id 3, preparing the dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A missing title shows the track_has_no_title text, so the dialog never has
                    // an empty title.
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, separator line and text are shown or hidden as one
                    // group, depending on whether its string is non-empty. The same pattern
                    // repeats for album, year, status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. Example: an offset of 240 saved before rotation is restored to
                            // 240, while a newly shown track starts at 0.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item is re-stored in pendingTrackItem before a task starts, so a rotation during
            // the fetch can resume from the saved parcelable.
            if (pendingTrackItem != null) {
                AudioItem item = pendingTrackItem;
                // Live streams fetch status metadata only when hasNewBadHtml reports the uri as
                // new. Otherwise the dialog opens at once with empty metadata, which setTrackInfo
                // treats as "title only".
                if (item.type.isLiveStream()) {
                    boolean hasNewBad = hasNewBadHtml(item.uri);
                    if (hasNewBad) {
                        pendingTrackItem = item;
                        Radio134920MetadataListener shoutcastInfoListener = new Radio134920MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(shoutcastInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    Radio134920TrackInfoListener streamInfoListener = new Radio134920TrackInfoListener(this, item);
                    // Bundled assets are opened by name, prefixed with the playlist folder when
                    // there is one. Example: folder "Radio134920/radio_playlist_32" and uri
                    // "a.mp3" open "Radio134920/radio_playlist_32/a.mp3". An IOException clears
                    // the fetch state and posts the without-tags fallback.
                    if (item.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(streamInfoListener);
                        trackInfoTask = infoTask;
                        try {
                            String assetName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetName = audioFolder + "/" + assetName;
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                            infoTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio134920TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        // Other tracks are read as streams from their uri by StreamInfoTask.
                        StreamInfoTask metadataTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example when the dialog is restored without one, the
                // failure runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Radio134920TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Share is forced to always show as an icon when showShareAction is set, and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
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
     * handled marks items consumed here; any other item goes to the base class. The shuffle items
     * leave handled false, so they are also passed to the base class after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they are not consumed and reach the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // restoreListScroll can return to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, unless it equals the no_track
                // message, and appends the uri of a remote current item. Without a track it uses
                // the playlist's current item, and with nothing at all it says the user is
                // listening to the app. Example: "Jazz FM" plus a remote uri gives the
                // listening_to text followed by a space and the uri.
                String trackText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String nowPlayingText = getString(R.string.no_track);
                        if (!nowPlaying.equals(nowPlayingText))
                            trackText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote()) {
                            if (trackText.length() > 0)
                                trackText += " ";
                            trackText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        trackText = getNowPlayingText(currentTrack);
                    }
                }

                if (trackText.length() == 0)
                {
                    String appLabel = AppInfo.getAppName(this, themeColor);
                    trackText = getString(R.string.listening_to, appLabel);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as a start command carrying the service's own stop action, so the
                // service handles it like a notification action.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }

        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * onCreateTrackContextMenu uses the track index as the item id and the action as the group id.
     * Pause, stop and the delete fallback only build an intent inside the switch; it is started
     * once after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;

            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Each first
                // needs the system write-settings permission, which canWriteSettings checks and
                // requestWriteSettingsPermission asks for.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;

                case 4:
                    // Share builds text for the chosen row, not for the playing track. A missing
                    // item or playlist shows a toast and starts nothing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String infoMessage = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                infoMessage = getNowPlayingText(track);
                                if (infoMessage.length() == 0)
                                    infoMessage = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, infoMessage);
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

                // Track info stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // Download-and-play wraps a PLAY intent for this track in a PendingIntent that the
                // cache service fires after the download. A second PendingIntent, carrying the
                // playlist load request, travels inside it. Each gets its own request code from
                // RequestCodes.next, since PendingIntents with the same code and an equal intent
                // would be shared.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (track.isDownloadable()) {
                                if (!track.type.isLiveStream()) {
                                    int randomCode = RequestCodes.next();
                                    Playlist audioPlaylist = playlist;
                                    String audioTitle = track.title;
                                    Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                                    if (audioPlaylist != null)
                                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", audioPlaylist.id);
                                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134920_PlaylistManager.getActionPrefix());
                                    if (audioTitle != null)
                                        if (!audioTitle.isEmpty())
                                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", audioTitle);
                                    Intent plm = Radio134920_PlaylistManager.createLoadIntent(this, "Radio134920_playlist.json");
                                    PendingIntent pending = PendingIntent.getService(this, RequestCodes.next(), plm, 0);
                                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", pending);
                                    pending = PendingIntent.getService(this, randomCode, playIntent, 0);
                                    if (pending != null) {
                                        // A bound cache service takes the download call directly.
                                        // Otherwise a DOWNLOAD intent carries the uri, the
                                        // auto-play flag and the play PendingIntent to the
                                        // service.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(track.uri, false, true, pending);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pending);
                                            startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // Queue download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (track.isDownloadable()) {
                                if (!track.type.isLiveStream()) {
                                    // Queueing uses the bound service when available, and
                                    // otherwise sends a DOWNLOAD intent with auto-play off.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(track.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the item does
                        // nothing.
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play the track
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the service is playing this playlist and the row
                // is its current track; otherwise no intent is built and the item is still
                // consumed.
                case 16:
                    // Pause playback
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

                case 17:
                    // Stop playback
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

                // Resetting the current playing track rewinds the service and clears the cached
                // progress. Any other row only has its cached progress set to 0, which needs a
                // bound cache service. The list is redrawn only when something changed.
                case 18:
                    // Reset playback position
                    boolean modified = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deleting uses the bound cache service directly. Otherwise a DELETE intent is
                // built and started after the switch.
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class and skip the pending intent start at the
                    // end.
                    return super.onContextItemSelected(item);
            }

            if (intent != null) {
                startService(intent);
            }

            return true;
        }

        // An item id of -1 has no track index, so the base class handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * Dispatches on the clicked view's id. Prev and next go through the service only while it
     * plays this playlist; otherwise they move the local cursor and redraw, so the next Play
     * starts from the chosen row.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts from the playlist's current index, or 0 when there is no playlist,
                // after handing the playlist to the service.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the playlist's mode,
            // or from getPlaylistOrder when there is no playlist.
            Playlist.ShuffleMode suffleMode = playlist != null ? playlist.shuffleMode : getPlaylistOrder();
            if (suffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // null mode counts as OFF.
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

    /**
     * Pause is shown and Play hidden only when the caller says playing and the service is on this
     * playlist. Example: the service playing another screen's list still shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (isThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (isThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list scrolls to position 0.
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPos);
        }
    }

    /**
     * Stores the first fully visible row. -1, which occurs when the list is empty or no row is
     * fully visible, is stored as 0. The playlist's playback state name and current index are
     * stored beside it, and commit writes synchronously.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int curPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curPos == -1)
                curPos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", curPos);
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
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll. With a bound service it performs the one pending auto-play, using the same
     * stopped-or-paused-elsewhere rule as the service connection.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134920));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A pending explicit track wins. After one attempt both flags are cleared, so a later
            // playlist refresh never restarts playback.
            if (autoPlayTrack >= 0) {
                Playlist sourcePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(sourcePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                Playlist sourcePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(sourcePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;
            autoPlayOnStart = false;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // False when either side is missing. Otherwise the result depends on Playlist.matches, not
        // on object identity.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared under a fixed name; the shuffle and repeat choices are stored
        // here under PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * The playlist is published to the manager before the SAVE intent starts, because the service
     * reads it through getCurrentPlaylist instead of from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.action.SAVE", null, this, Radio134920_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134920_playlist.json");
        Radio134920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist with the folder, source, modes and id but no tracks, then asks the
     * manager to fill it from the four resource arrays and save the result. The spinner stays up
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent plmIntent = new Intent("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134920_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio134920/radio_playlist_32";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio134920_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        plmIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134920_track_files);
        plmIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134920_track_titles);
        plmIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134920_track_descriptions);
        plmIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134920_track_types);
        plmIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134920_playlist.json");
        plmIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plmIntent);

        showRefreshAction();
    }

    /**
     * With -1 the text colour comes from the toolbar theme; any other value is used as given.
     * accentColor starts from that colour and is replaced by the theme's secondary colour when the
     * theme resolves. Play, pause and stop icons are tinted with SRC_IN, and the title and time
     * text take the same colour.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                resolvedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            resolvedColor = color;
        }

        accentColor = resolvedColor;
        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), resolvedColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(resolvedColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(resolvedColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * If the menu item exists, its action view is expanded and the pending flag is cleared.
     * Otherwise the flag is set, so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshAction()
    {
        boolean changed = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            changed = false;
        }

        progressWhenReady = changed;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * After stopping, the time text is forced visible, so the blinker never leaves it hidden.
     */
    private void stopBlinker()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The seek bar is looked up if missing, and both bar and text are reset even when the bar
     * cannot be found.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Defaults to true when the telephony service is unavailable. Only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;

        return hasTelephony;
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present. Example: title "Song",
     * album "Alb" and year "1999" give "Song (Alb, 1999)"; artist "Art" alone gives "Song (Art)".
     * A remote item gets its uri appended. Without a title the uri alone is used, and the result
     * is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                nowPlaying = itemTitle;

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += itemAlbum;
                        if (hasArtist)
                            nowPlaying += ", " + itemArtist;
                        if (hasYear)
                            nowPlaying += ", " + itemYear;
                    }
                    else {
                        if (hasArtist) {
                            nowPlaying += itemArtist;
                            if (hasYear)
                                nowPlaying += ", " + itemYear;
                        }
                        else if (hasYear) {
                            nowPlaying += itemYear;
                        }
                    }

                    nowPlaying += ")";
                }

                if (item.isRemote())
                    nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
            }
            else
            {
                String uriText = item.uri;
                if (uriText != null && uriText.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private static String getAnalyticsEventName()
    {
        // "Radio" in lower case plus "_event" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Clears the fetch state right away, then posts the dialog work to the UI handler: dialog 3 is
     * removed, the info fields are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only the exact shared empty metadata object counts as empty, because the comparison is by
     * reference. Real metadata adds the song title after a blank line and builds a status block of
     * online state, listeners, peak, maximum and bitrate. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String status = "";
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String crLf = System.getProperty("line.separator");

            String nowPlaying = metadata.getSongTitle();
            trackInfoTitle = item.title;
            if (nowPlaying.length() > 0) {
                trackInfoTitle += crLf + crLf + nowPlaying;
            }

            status += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += crLf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            status += crLf + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            status += crLf + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            status += crLf + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private void setCurrentTimeText(String text)
    {
        // The time view is looked up on first use; if the layout lacks it, the text is dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view lookup, so the saved state keeps the title even
        // when the view is missing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps the three RingtoneManager types to display names; callers pass only those constants,
     * and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return name;
    }

    private boolean canWriteSettings()
    {
        // Below Android M the setting is granted at install, so the check is skipped and true is
        // returned.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Updates both the screen's playlist and the service's, which may be the same object, and
     * persists the mode name. The mode must not be null, since mode.name() is called. An empty or
     * null status skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist sourcePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (sourcePlaylist != null)
            sourcePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Routes the mode through the service's setRepeatMode, sets it on the screen's playlist,
     * persists the name under REPEAT_MODE, and shows the status text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    private void showToast(String status)
    {
        // The single reused toast gets the new text; empty messages are ignored.
        if (status != null && status.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    @Override
    public void onTrackClick(final int position)
    {
        // Negative positions, which the adapter may report for an unbound row, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Nothing is added when there is no playlist or the position is invalid. Every entry uses the
     * position as its item id, so onContextItemSelected reads the track index back from getItemId,
     * and the group id chooses the action.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled)
            if (hasTelephony())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there. Cancel, or
     * dismissing the dialog, clears the pending values.
     */
    private void requestWriteSettingsPermission(final int settingType, final int trackIndex)
    {
        pendingRequestCode = settingType;
        pendingRingtoneType = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri appUri = Uri.parse("package:com.mivorio.dev516441.app520548");
                        intent.setData(appUri);
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The same listener receives OK and Cancel and tells them apart by the button id; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The current index is set first, so the service starts from the right row. The item comes
     * from the adapter, so nothing plays before the adapter exists. trackTitleView is nulled so
     * updateNowPlayingUi rewrites the title. If not yet bound, the play intent is reused to bind,
     * and the UI refresh then happens on connect.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is set only while trackTitleView
     * is null, which is why callers null it to force an update. The progress loop is removed
     * before being reposted, so at most one update is pending.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace this screen's
     * playlist and are reconciled with the service; a list that could not be loaded triggers an
     * expansion; an expansion error closes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String serviceAction = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(serviceAction)) {
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Computed before the playlist is replaced. Example: a service with no
                    // playlist, or one matching the old list, counts as playing this list and
                    // receives the new object below; a service on another list keeps it.
                    wasPlaying = currentPlaylist == null || currentPlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist retrieved = Radio134920_PlaylistManager.getCurrentPlaylist();
                if (retrieved != null) {
                    playlist = retrieved;
                    // Loaded lists always start with repeat OFF and the order from
                    // getPlaylistOrder, whatever the stored file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (wasPlaying) {
                        // audioService cannot be null here, since wasPlaying is only set to true
                        // inside the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinker();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(serviceAction)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(serviceAction)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    wasPlaying = currentPlaylist == null || currentPlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist retrieved = Radio134920_PlaylistManager.getCurrentPlaylist();
                if (retrieved != null) {
                    playlist = retrieved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The expanded list goes through the same reconciliation as a loaded one, but
                    // is not saved here, because expandPlaylist already asked the manager to save
                    // after expanding.
                    setPlaylistFromManager(playlist);
                    refreshPlaylistAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(serviceAction)
                    && "com.mivorio.dev516441.app520548.Radio134920.PlaylistManager.broadcast.ERROR".equals(serviceAction))
            {
                String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status string must be a PlaylistStatus constant name, or valueOf throws.
                    // Only ERROR_EXPANDING acts, by closing the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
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
     * Hands a newly loaded list to the service while keeping the service's place in it. If the
     * service holds a list from a different source, the method returns without handing anything
     * over. Otherwise the current track and playback state are copied across before setPlaylist.
     */
    private void setPlaylistFromManager(Playlist sourcePlaylist)
    {
        if (audioService != null) {
            if (sourcePlaylist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.ensureInitialized();

                    // When the audio service holds another playlist object of the
                    // same source, carry its current track over to the loaded playlist
                    if (!audioPlaylist.equals(playlist)) {
                        if (!audioPlaylist.matches(sourcePlaylist)) {
                            return;
                        }

                        int currentIndex = audioPlaylist.getCurrentIndex();
                        // The service's index is trusted only when its item equals the item
                        // actually playing. Otherwise the playing item is searched for in the new
                        // list, first by item and then by uri. Example: index 3 holds another
                        // track after a reload, so the track is found by uri at 5. An invalid
                        // result leaves the new list's index as it is.
                        if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = sourcePlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    String uri = currentItem.uri;
                                    currentIndex = sourcePlaylist.indexOfUri(uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        if (sourcePlaylist.isValidIndex(currentIndex))
                            sourcePlaylist.setCurrentIndex(currentIndex);
                    }

                    sourcePlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(sourcePlaylist);
                audioService.playerType = 3;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Write-settings access is already granted by the time this runs; storage permission is
     * checked next. When a rationale should be shown, a confirmation comes first; otherwise the
     * request goes straight out, with settingsType as the request code. With permission held,
     * group 1, 2 or 3 becomes the ringtone, notification or alarm type, and the pending values are
     * cleared.
     */
    private void setAsSoundWithPermission(int settingsType, final int ringtoneType)
    {
        pendingRequestCode = settingsType;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale answer is stored in permissionCheck as a local code: -2 means show the
            // explanation dialog, -1 means request directly.
            permissionCheck = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ?
                    -2 : -1;
            if (permissionCheck == -2)
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored group is used as the request code, so
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Radio134920.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingsType);
            }
        }
        else
        {
            switch (settingsType)
            {
                case 1:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony present when the type is TYPE_RINGTONE (1). Each failure shows its own toast;
     * success passes the item, its folder and the type to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else
                    {
                        if (!hasTelephony() && ringtoneType == 1)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted()
    {
        // True only when external storage reports MEDIA_MOUNTED; read-only or removed storage
        // fails.
        String filePrefix = Environment.MEDIA_MOUNTED;
        String state = Environment.getExternalStorageState();
        return filePrefix.equals(state);
    }

    /**
     * Codes 1 to 3 come from setAsSoundWithPermission and resume it with the stored track index.
     * An empty result array, which an interrupted request returns, does nothing. The pending
     * values are cleared in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Code 50 returns from the system write-settings screen. Permission is checked again instead
     * of trusting resultCode; if granted with a request still pending, the flow continues with the
     * storage check, and otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
