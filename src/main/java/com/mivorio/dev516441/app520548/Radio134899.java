/*
 * Runs a radio playlist screen that lists tracks, drives a bound audio playback service and
 * mirrors that service's state in play, pause and stop buttons, a time label and a title line. The
 * playlist is built straight from resource arrays, or, when expandable, comes from a playlist
 * manager service that loads, expands and saves it and reports back through local broadcasts. The
 * service connection callback, the broadcast receivers and syncWithServicePlaylist keep the
 * activity's playlist field and the service's playlist in step, and the matches check in
 * isPlayingPlaylist decides whether on-screen controls follow playback at all. Context menus set
 * sounds after storage and system-settings permission steps, share text, drive cache downloads and
 * open a track info dialog filled by background tasks. onStart binds the service and registers
 * receivers and onStop undoes both, so service state and broadcasts reach this screen only between
 * those two calls.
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

import com.mivorio.dev516441.app520548.AudioService.PlaybackState;
import com.mivorio.dev516441.app520548.CacheItem.CacheState;
import com.mivorio.dev516441.app520548.Playlist.AdvanceReason;
import com.mivorio.dev516441.app520548.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app520548.Playlist.PlaylistSource;
import com.mivorio.dev516441.app520548.Playlist.RepeatMode;
import com.mivorio.dev516441.app520548.Playlist.ShuffleMode;
import com.mivorio.dev516441.app520548.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev516441.app520548.PlaylistAdapter.TrackClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track click and
 * context menu listener, so every user action on the list and controls lands in this class.
 */
public class Radio134899 extends MivorioActivity implements View.OnClickListener, TrackClickListener, ContextMenuListener {
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabledByDefault = true;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Reconciles cache records with the playlist off the main thread; onStop cancels it and drops
     * the reference.
     */
    private Radio134899.CacheSyncTask cacheTask;
    /**
     * Filled only when the menu keeps a refresh item; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the menu item exists, so
     * onCreateOptionsMenu can start it once the item is created; also saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the options menu should keep the refresh item, which happens when the playlist is
     * expandable; saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared once a
     * playback decision has been made so a later reconnect does not start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * onStop saves the playlist only in that case.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Copy of the last text written to the title view, compared against the no-track string when
     * deciding whether to blank the title on stop.
     */
    private String statusText;
    private Playlist playlist;
    private CacheConnectionTask pendingCacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheServiceBound;
    /**
     * Pending ringtone request kind, where 1, 2 and 3 pick ringtone, notification and alarm and -1
     * means nothing is pending; pendingPermissionType holds the list position of the chosen track
     * while a permission step is in progress.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int controlColor = -536870913;
    private int controlTint = -536870913;
    /**
     * Together with bindRequested this keeps onStart and playTrack from binding twice while a bind
     * is already under way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by each blinker tick so the time label alternates between shown and hidden.
     */
    private boolean labelVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread, which the
     * dialog and view updates below rely on.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means no track was
     * requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service once bound, reconciles its playlist with this screen's
     * playlist and then decides on automatic playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is taken from the binder's serviceRef; the result may be null, which is
            // why each later use below checks it first.
            Radio134899.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio134899.this.serviceBound = true;
            Radio134899.this.updateNowPlaying();
            // A paused service playing this same playlist makes the time label blink, the same cue
            // the receiver gives on a Paused broadcast.
            if (Radio134899.this.audioService != null && Radio134899.this.isPlayingPlaylist()
                    && Radio134899.this.audioService.getState() == PlaybackState.Paused) {
                Radio134899.this.startBlinking();
            }
            if (Radio134899.this.playlist != null && Radio134899.this.audioService != null) {
                Playlist servicePlaylist = Radio134899.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity and the
                    // adapter switch to the service's instance so both work on the same object and
                    // its current index.
                    if (Radio134899.this.playlist.matches(servicePlaylist)) {
                        Radio134899.this.playlist = servicePlaylist;
                        Radio134899.this.audioService.playerType = 3;
                        Radio134899.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio134899.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is handed this screen's playlist,
                    // with automatic start turned off so nothing plays before the checks below.
                    Radio134899.this.audioService.setPlaylist(Radio134899.this.playlist);
                    Radio134899.this.audioService.playerType = 3;
                    Radio134899.this.audioService.setAutoStart(false);
                }
                // Computed after the branch above so it reflects whichever playlist the service
                // now holds.
                boolean isSamePlaylist = Radio134899.this.playlist.matches(Radio134899.this.audioService.getPlaylist());
                // An explicit track from the intent wins over autoPlayOnStart; both flags are
                // cleared so the request is honoured only once.
                if (Radio134899.this.autoPlayTrack >= 0) {
                    // Playback starts only if the service is stopped, or paused on a different
                    // playlist; for example a service paused on this same playlist is left alone
                    // so the user's pause is kept.
                    if (Radio134899.this.audioService.isStopped() || (Radio134899.this.audioService.isPaused() && !isSamePlaylist)) {
                        Radio134899.this.playTrack(Radio134899.this.autoPlayTrack);
                    }
                    Radio134899.this.autoPlayTrack = -1;
                    Radio134899.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio134899.this.autoPlayOnStart) {
                    if (Radio134899.this.audioService.isStopped() || (Radio134899.this.audioService.isPaused() && !isSamePlaylist)) {
                        Radio134899.this.playTrack(0);
                    }
                    Radio134899.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio134899.this.serviceBound = false;
        }
    };

    /**
     * Receives the cache service, switches it to the shared cache file name and then asks it to
     * merge and remove this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio134899.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio134899.this.cacheServiceBound = true;
            Radio134899.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio134899.this.audioCacheService.mergeAndDelete("Radio134899_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio134899.this.cacheServiceBound = false;
            // Any pending cache session belongs to the lost connection, so it is dropped here.
            Radio134899.this.pendingCacheSession = null;
        }
    };

    /**
     * Blinker tick that alternates the time label's visibility; startBlinking and stopBlinking
     * control it, and stopBlinking forces the label back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (labelVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is read, so consecutive ticks give visible, hidden,
                // visible and so on.
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Polls the service once per second for the playback position and writes it to the seek bar
     * and time label, posting itself again only while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Without a seek bar only the time label is updated, and the label's view is used
                // to repost the next tick.
                if (seekBar == null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // shows 0:00.
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the loop by itself on pause or stop;
                    // onStop also removes any pending tick from both views.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio134899.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Radio134899.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for a track from its title and tags, wrapped in the listening_to string
     * resource.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // A titled item gets its non-empty tags in parentheses in the order artist, album,
            // year.
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example title Song, artist Band and year 1999 with no album gives Song
                // (Band, 1999); only a year gives Song (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also get their URI appended after a space, so shared text points at
                // the stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Handles the playlist manager's results for load, failed load, expansion and errors,
     * replacing this screen's playlist and, where fitting, the service's.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new playlist goes to the service
                // only if the service has none or is holding an equivalent of the old one, so
                // other playback is not taken over.
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playing = true;
                    } else if (audioService.getPlaylist().matches(playlist)) {
                        playing = true;
                    }
                }
                // Loaded playlists always get repeat off and the mode from getPlaylistMode,
                // whatever was stored with them.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio134899_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Service index and state are copied into the new playlist before the adapter
                    // is refreshed, so the highlighted row matches playback.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is written back through the manager right away.
                    savePlaylist();
                    // playing is only true when audioService was non-null above, so this call has
                    // a service to act on.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built by expanding the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playing = true;
                    } else if (audioService.getPlaylist().matches(playlist)) {
                        playing = true;
                    }
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio134899_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // No save here: the expand request already asked the manager to save after
                    // expanding.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when no expanded playlist is available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusTxt = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (statusTxt != null) {
                    // The status extra is an enum name; a value that is not a PlaylistStatus
                    // constant makes valueOf throw.
                    switch (PlaylistStatus.valueOf(statusTxt)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service is playing this
     * screen's playlist; broadcasts for any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaybackState state;
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra is a PlaybackState name; a missing or unknown value makes
                    // valueOf throw.
                    state = PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // A new track is being prepared: the title is refreshed, the pause button
                        // shown, blinking stopped and progress reset to zero.
                        case Preparing:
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
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it is null or already shows the
                            // no-track string, so that string stays visible.
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn so row indicators follow
                    // the playing track.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra is taken as the progress directly, so it must use the same
                        // units as the seek bar's range; a missing extra shows as 0.
                        int progress = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0)));
                    }
                } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string; for example with the service stopped
                    // and the title showing a track name, a new non-empty text is replaced by an
                    // empty one.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                    setTrackTitle(newText);
                } else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks each tracked playlist item's cache record against the cache setting, the file on disk
     * and the service's current track, then reports whether anything changed. The activity field
     * must be set before execute, since it is used without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134899 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a setting change during the loop takes effect only on the
                // next run.
                boolean stillCaching = CacheSettings.isCacheEnabled();
                boolean autoCaching = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in as the
                    // current track so no item here counts as current.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop also stops early once the task is cancelled, leaving later items
                    // untouched.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // Only URIs the cache service already tracks are reconciled; untracked
                            // items only pick up the playback state below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file name is empty or the file no longer exists.
                                if (cacheItem.cached) {
                                    if (!(stillCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (stillCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState itemState = cacheItem.state;
                                // With auto download on, a queued item that is downloadable and
                                // not a live stream is queued again; otherwise a PLAYING or
                                // STREAMING record that is not this playlist's current track is
                                // set to STOPPED.
                                if (!autoCaching || itemState != CacheState.QUEUED) {
                                    if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
                                        if (!(playlistPlaying && isCurrentTrack)) {
                                            activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as is when
                            // stopped.
                            if (playlistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (stillCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (stillCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task leaves the list alone; otherwise the list is redrawn only when a record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            if (isCancelled()) {
                return;
            }
            Boolean changed = (Boolean) obj;
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks write access to external storage before setting a sound; the request kind and
     * position are stored first so a later permission result or dialog answer can resume or clear
     * them.
     */
    private void setRingtoneWithPermission(int i, int i2) {
        this.pendingPermissionRequest = i;
        this.pendingPermissionType = i2;
        // A result other than 0, which is PERMISSION_GRANTED, means storage access still has to be
        // requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // -1 is the positive button; the stored request kind is used as the
                            // request code so onRequestPermissionsResult can tell which sound was
                            // asked for.
                            case -1:
                                ActivityCompat.requestPermissions(Radio134899.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            // The negative button reaches this branch too, because both buttons
                            // share this listener, and clears the pending request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out directly, with the request kind as its
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        // Permission is already held, so the request kind maps straight to a RingtoneManager type,
        // for example 3 to TYPE_ALARM.
        switch (i) {
            case 1:
                setRingtoneFromMenu(i2, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromMenu(i2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromMenu(i2, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on the granted path; the request paths above keep the values for the result
        // callback.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name; -1 until onCreate
     * fills it.
     */
    int appNameRes = -1;

    /**
     * View of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can reach its
     * fields and scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved with instance state and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Background task fetching track details; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream that is not looked up again; isNewHtml compares requests against it,
     * and it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should show; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * A preferences file opened by a fixed name, so the stored shuffle and repeat modes sit in
     * that named file rather than in this activity's own preferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            return playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
        } else {
            return shuffleMode;
        }
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's playlist, stores its
     * name under PLAYLIST_MODE and toasts the message if one is given.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        // Callers from the options menu pass null so the change happens without a toast.
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Applies a repeat mode to the service and this screen's playlist and stores its name under
     * REPEAT_MODE; either target may be missing and is then skipped.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reuses one Toast so quick repeated changes replace the shown text instead of stacking new
     * toasts; empty or null messages are ignored.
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
     * Carries the service's current track and state over to a new playlist, then hands that
     * playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals this screen's current one, no index is
                // copied; otherwise a playlist that does not match the new one makes the method
                // return before the service is touched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or no longer points at its current item, the
                    // current item is looked up in the new playlist by item and then by URI; for
                    // example an item moved from index 3 to 5 yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found in the new playlist is not applied, so it keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so list rows
                // can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, an equal one or a matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Scrolls the list to the position saved by saveListPosition, or to the top when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Refreshes title, time label and buttons from the service, but only when the service is
     * playing this screen's playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when no title view is cached yet; playTrack drops the
                // cached view to force this refresh after a track change.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any pending tick is removed before posting a new one so two polling loops
                    // never run together.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, plus the playlist's
     * state and current index in this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist matches it;
     * most controls use this to decide whether broadcasts apply.
     */
    private boolean isPlayingPlaylist() {
        return (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) ? false : true;
    }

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
     * Compares against the standard mounted state string of Environment.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Publishes the playlist as the manager's current one before starting the save request, so the
     * manager saves exactly this object.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.action.SAVE", null, this, Radio134899_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134899_playlist.json");
        Radio134899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the list adapter on first use or points the existing one at the playlist, restores
     * the scroll position and then applies the same automatic play rules as the service
     * connection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134899));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist;
                // An explicit track from the intent is played only if the service is stopped or
                // paused on another playlist, and is cleared either way.
                if (autoPlayTrack >= 0) {
                    isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayOnStart) {
                    return;
                } else {
                    isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                // Reached after either request, so automatic start from the first track happens at
                // most once.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result, and starts the refresh animation until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134899_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Radio134899/radio_playlist_22";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager receives a playlist built from this screen's folder, source and modes as its
        // current playlist, and the array resource ids by extra.
        Radio134899_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134899_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134899_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134899_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134899_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134899_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise progressPending records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean z = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            z = false;
        }
        progressPending = z;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Sends a track to the ringtone service as the given RingtoneManager type after checking
     * storage, the playlist, the position and the item; each failed check shows its own toast.
     */
    private void setRingtoneFromMenu(int i, int i2) {
        if (isStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {
                    // Live streams cannot become sounds, so they are refused with the type's name
                    // in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(i2)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneAvailable() && i2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(i2)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Records the text in statusText and writes it to the title view, looking the view up on first
     * use.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Writes the time label, looking the view up on first use; nothing happens if the layout has
     * no such view.
     */
    private void setTimeText(String str) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(str);
        }
    }

    /**
     * Shows the pause button only when asked to and the service is playing this playlist; in every
     * other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean z2 = z && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects a track in the playlist, hands the playlist to the service and starts playback of
     * that index; nothing is sent if the adapter has no item there or no service is bound.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(i);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes updateNowPlaying fetch the new track's title.
            this.trackTitleView = null;
            // When unbound, the same intent is used to bind, and the title and buttons are
            // refreshed later by the connection callback instead of here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Maps the RingtoneManager types 1, 2 and 4 to readable names; any other value throws.
     */
    private String getRingtoneTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * A missing TelephonyManager counts as available; otherwise phone type 0, which is
     * PHONE_TYPE_NONE, means no phone radio.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions come from rows without a valid index and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu with the list position as item id and the action as group id,
     * which onContextItemSelected reads back; invalid positions get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog and is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromMenu.
            if (ringtoneEnabled && isPhoneAvailable()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen; if access was granted and a
     * request is pending, the storage permission step resumes, otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        switch (i) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingPermissionRequest == -1 || this.pendingPermissionType == -1)) {
                        setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingPermissionType);
                        break;
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionType = -1;
                    break;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons; shuffle and repeat change modes locally, while play,
     * pause, stop, previous and next send intents to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.indicator_shuffle:
                    // Without a playlist the current mode comes from getPlaylistMode; the button
                    // toggles between sequential and shuffle.
                    if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
                    // null mode as OFF.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.play:
                    // Play hands this playlist to the service and starts its current index, or
                    // index 0 when there is no playlist.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.prev:
                    // With the service on this playlist the previous action goes to the service;
                    // otherwise only the local selection moves and the list is redrawn.
                    if (isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    // Same split as previous: service action when this playlist is playing,
                    // otherwise a manual advance of the local selection.
                    if (isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                default:
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id holding the list position;
     * group 6 opens track info, 1 to 4 handle sounds and sharing and 11 to 19 handle cache and
     * playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != -1) {
            int position = menuItem.getItemId();
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                Intent serviceIntent;
                AudioItem audioItem;
                boolean trackEvent = false;
                boolean isPlaying;
                switch (groupId) {
                    case 1:
                        // Sounds need the system write-settings permission first; with it the
                        // storage step follows at once, without it the settings screen is offered
                        // and onActivityResult resumes.
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, position);
                                break;
                            } else {
                                requestWriteSettingsPermission(1, position);
                                break;
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, position);
                                break;
                            } else {
                                requestWriteSettingsPermission(2, position);
                                break;
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, position);
                                break;
                            } else {
                                requestWriteSettingsPermission(3, position);
                                break;
                            }
                        }
                        break;
                    case 4:
                        // Share text comes from the item's tags, and when it is empty the app name
                        // is used instead.
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String shareText = buildNowPlayingText(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                break;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Downloads the track and asks the cache service to start playback
                            // once done, through a pending play intent that also carries a pending
                            // load intent for the saved playlist.
                            case 11:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each pending intent gets its own request code from
                                        // RequestCodes, so intents built for different tracks are
                                        // not merged into one by the system.
                                        int requestCode = RequestCodes.next();
                                        Playlist playlist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134899_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio134899_PlaylistManager.createLoadIntent(this, "Radio134899_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingPlayIntent != null) {
                                            // A bound cache service takes the download directly;
                                            // otherwise the same request goes to it as a start
                                            // intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                            } else {
                                                serviceIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                                serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                                serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                                startService(serviceIntent);
                                            }
                                            trackEvent = true;
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Queues a download without playing it, directly or through a start
                            // intent when the cache service is not bound.
                            case 12:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService == null) {
                                            serviceIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                            serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                            startService(serviceIntent);
                                        } else {
                                            this.audioCacheService.queueDownload(audioItem.uri);
                                        }
                                    }
                                }
                                break;
                            // Cancelling needs a bound cache service; otherwise the choice does
                            // nothing.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                playTrack(position);
                                trackEvent = true;
                                break;
                            // Pause and stop act only when the chosen row is the current track of
                            // the playlist the service is playing.
                            case 16:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                                    if (isCurrent) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoStart(false);
                                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                        startService(serviceIntent);
                                    }
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                                    if (isCurrent) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoStart(false);
                                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                        startService(serviceIntent);
                                    }
                                }
                                break;
                            // Resets the saved progress of a track: for the current track of this
                            // playlist the service position and cache progress are reset, for any
                            // other track only the cache progress, and the list is redrawn only if
                            // something was reset.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    isPlaying = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                                    if (isPlaying) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.resetPosition();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                                        }
                                        isPlaying = true;
                                    } else if (this.audioCacheService != null) {
                                        String id = this.playlist.getUri(position);
                                        this.audioCacheService.setItemProgress(id, 0);
                                        isPlaying = true;
                                    } else {
                                        isPlaying = false;
                                    }
                                    if (isPlaying) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Deletes a cached file, directly or through a start intent when the
                            // cache service is not bound.
                            case 19:
                                if (this.playlist != null) {
                                    audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (this.audioCacheService == null) {
                                            serviceIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                            startService(serviceIntent);
                                        } else {
                                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        // Analytics names are computed only for actions that play or download.
                        if (trackEvent) {
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                }
                return true;
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    this.trackInfoItem = track;
                    showDialog(3);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up controls and the list, restores saved state, decides on automatic play and then
     * builds or requests the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean fromNotification;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134899_activity_title);
        // The controls stub is replaced by the radio controls layout and hidden if inflation
        // returns nothing.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAccentColor(this);
        }
        boolean showingTrackInfo = false;
        // Saved state restores the info dialog fields, title text and refresh flags; a saved track
        // info item means a lookup was under way.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent2 = getIntent();
        if (intent2 != null) {
            this.autoPlayTrack = intent2.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent2.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // For example a rotation restores a bundle, and a launch from a notification sets the
        // extra, so neither starts playback on its own.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // While the manager is still loading, only the refresh flags are set on a fresh start, and
        // the animation resumes if an expansion is running.
        if (Radio134899_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio134899_track_types, R.array.Radio134899_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio134899_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio134899_track_types, R.array.Radio134899_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; a track info lookup restored from state forces an age
                // of 0.
                long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L;
                Intent intent3 = new Intent("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.action.LOAD", null, this, Radio134899_PlaylistManager.class);
                intent3.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134899_playlist.json");
                intent3.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent3);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown right away.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = "Radio134899/radio_playlist_22";
                PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio134899_track_files,
                        R.array.Radio134899_track_titles,
                        R.array.Radio134899_track_descriptions,
                        R.array.Radio134899_track_types);
                loaded.source = PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = RepeatMode.OFF;
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the control color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows the track info layout and clears showingTrackInfo when closed; dialog 3 is an
     * indeterminate progress dialog shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Radio134899.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio134899.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup, forgets the item and
                        // removes the dialog so it is built fresh next time.
                        if (Radio134899.this.trackInfoTask != null) {
                            Radio134899.this.trackInfoTask.cancel(true);
                            Radio134899.this.trackInfoTask = null;
                            Radio134899.this.trackInfoItem = null;
                            Radio134899.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * For dialog 2 fills each info field, hiding a field's heading, line and text when its value
     * is empty; for dialog 3 starts the lookup that matches the item's type.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        View titleView;
        TextView textView;
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead of hiding the
                    // field.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView = (TextView) titleView;
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView = (TextView) titleView;
                        textView.setText(this.trackInfoTitle);
                    }
                }
                titleView = this.trackInfoView.findViewById(R.id.artist_heading);
                View v2 = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                titleView = this.trackInfoView.findViewById(R.id.album_heading);
                v2 = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                titleView = this.trackInfoView.findViewById(R.id.year_heading);
                v2 = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                titleView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                titleView = this.trackInfoView.findViewById(R.id.description_heading);
                v2 = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll position is restored in a posted runnable so it applies after the
                    // dialog content has been laid out.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
            }
        } else if (i == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried for stream metadata unless their URI equals
                    // lastBadHtml, in which case the dialog shows empty metadata.
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Radio134899MetadataListener listener = new Radio134899MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                Radio134899TrackInfoListener listener = new Radio134899TrackInfoListener(this, item);
                // Asset tracks are opened from the assets under the playlist folder, joined with a
                // slash when the folder is not empty.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        if (playlist != null && playlist.folder != null) {
                            if (!"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio134899TrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }
                // Other tracks have their details read from the URI by a stream task.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item to look up, a failure runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Radio134899TrackInfoFailure(this));
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives lookup results, clears the lookup state and, on the handler's thread, replaces the
     * progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Missing metadata, or the shared empty instance, leaves just the item title
                    // and no stream block.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title is placed under the station title after a blank line,
                            // for example Station, a blank line, then Song.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline and any other value as online, followed by
                        // listener counts and bitrate on separate lines.
                        String string = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(string).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)})).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)}));
                        trackInfoShoutcast = stringBuilder.toString();
                    }
                    // Artist, album and year are always blanked, so those fields are hidden for
                    // tracks shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int i1) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = i1;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                Intent intent;
                switch (i) {
                    case -1:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Keeps or removes the share and refresh items; the refresh item is kept only when
     * refreshNeeded, and a pending animation starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share always sits on the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles menu choices; the shuffle items change the mode without marking the event handled,
     * so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists and are passed on otherwise.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.refresh:
                // Refresh saves the list position first, so the rebuilt list can scroll back to
                // it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String currentTrack = "";
                // Without a playing track the share text comes from the playlist's current item;
                // with one it comes from the service's now-playing text plus the URI for remote
                // items.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        currentTrack = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            currentTrack = getString(R.string.listening_to, new Object[]{trackTitle});
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack = currentTrack + " ";
                        }
                        currentTrack = currentTrack + currentItem.uri;
                    }
                }
                // Falls back to the app name when no track text was found.
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A swatch color other than -1 becomes the controls' background; the second value sets the
     * control color.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(i2);
    }

    /**
     * Chooses a control color, the toolbar theme's text color for -1 or the given color, and
     * applies it to the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColor(int i) {
        if (i == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.controlColor = i;
        }
        this.controlTint = this.controlColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.controlTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Resumes a sound request after the storage permission answer: request codes 1 to 3 map to
     * ringtone, notification and alarm with the stored position, and the pending request is
     * cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                // An empty result array, which comes with an interrupted request, counts as
                // denied.
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromMenu(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromMenu(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtoneFromMenu(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the playback service unless bound or a bind is in flight, registers the three
     * receivers once each, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134899.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then undoes everything
     * onStart set up and stops progress polling.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio134899_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Cached views are dropped so the next lookups find the current layout's views.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info lookup so it cannot call back into this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value, -1 for OK and
     * -2 for cancel.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Saves the info dialog fields, its scroll position while it shows, and the refresh and status
     * flags that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
}
