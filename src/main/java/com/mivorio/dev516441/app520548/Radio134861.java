/*
 * Drives a playlist activity for radio streams and bundled audio: it gets a Playlist from the
 * playlist manager or the resource arrays, shows it in a RecyclerView, and sends play, pause,
 * stop, skip, shuffle and repeat commands to a bound AudioService as intents. The activity binds
 * the service in onStart. Both the service connection and refreshPlaylistView reconcile the
 * activity's playlist with the service's, and whichever runs once both exist performs any pending
 * auto-play. Local broadcasts from the audio service and the playlist manager update the title,
 * time, buttons and list; the receivers are registered in onStart and dropped in onStop. Track
 * context menus lead to ringtone setting through permission flows, sharing, cache actions and a
 * track info dialog filled by background tasks.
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
 * Implements the control-button click listener and the adapter's track click and context menu
 * callbacks; refreshPlaylistView passes this activity to the adapter for all three.
 */
public class Radio134861 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The menu group id picks the action in onContextItemSelected, and the item id of each entry
     * carries the track position set in onCreateTrackContextMenu.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 11;
    private static final int MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_NOW = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * showDialog and removeDialog refer to them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to the cache service's mergeAndDelete once that service connects.
     */
    private static final String CACHE_FILE_NAME = "Radio134861_cache.dat";

    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible row,
     * written by saveScrollPosition and read by restoreScrollPosition.
     */
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";

    /**
     * Written together with the playback state name and current index in saveScrollPosition.
     */
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";

    /**
     * File name the playlist manager is told to load, expand into and save to; every manager
     * intent built here uses this name.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio134861_playlist.json";

    /**
     * Each value selects the RingtoneManager type in handleRingtoneRequest and is also the request
     * code of the storage permission request, so onRequestPermissionsResult can map a result back
     * to its type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request when it sees this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabledByDefault = true;
    private static ParentChecker materialChecker = new ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most playback paths
     * check it for null because the service may not be bound yet.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and cleared in onStop;
     * the null checks keep a repeated onStart from registering a second instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog and searched in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog: setTrackInfo and the tag callback fill them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO), read by
     * onPrepareDialog, cleared when the info dialog appears or the fetch is cancelled, and saved
     * in the bundle as GettingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI by isDifferentHtml; volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * between loading through the manager and building from resources, and whether onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to auto-play track 0, set on a fresh launch that did not come from a notification
     * and consumed once both the playlist and the service exist.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu
     * expands the refresh item later.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK button and its cancel
     * listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows; onServiceConnected may replace it with the service's own
     * instance so both refer to one object.
     */
    private Playlist playlist;
    private CacheConnectionTask serviceTask;
    /**
     * Only looked up in resetSeekBar and nulled in onStop, so progress updates fall back to the
     * time text while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Cached lookups of the control buttons; each use looks a button up again while it is still
     * null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fetches the app's accent color once.
     */
    int accentColor = -1;
    /**
     * Ringtone request waiting on a permission or settings result: the action constant and the
     * track index, with -1 meaning none.
     */
    private int pendingPermissionType = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * serviceBound follows the player connection; serviceBinding marks a bind already requested so
     * onStart does not bind again before onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries appear and whether their actions run; of them
     * only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Visibility phase of the blinking time, flipped on each blinker tick.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so posted
     * runnables run on the main looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; it takes precedence over
     * autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons up to date first; it does nothing unless the service
            // already plays this playlist.
            syncPlayerState();

            // A paused service shows a steady time, so the blinker is stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty playlist matching ours, so the
                // activity adopts the service's object and points the adapter at it; it holds a
                // non-empty playlist that does not match, which is left alone; or it holds none or
                // an empty one, so ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Read after the swap above, so it is true whenever the service now holds this
                // activity's playlist.
                final boolean playingSame = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // Auto-play starts only if the service is stopped, or paused on another
                    // playlist; a paused session of this same playlist is left for the user to
                    // resume. Example: service paused on this playlist with autoPlayTrack 2 starts
                    // nothing but still clears the request.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the track-0 auto-play, so an explicit AutoPlayTrack
                    // wins over autoPlayPending.
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared record file is selected before mergeAndDelete runs with this activity's
            // own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The stored serviceTask is dropped together with the binding.
            serviceTask = null;
        }
    };

    // toggles the visibility of the current time to make it blink
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // titleVisible starts false, so the first tick hides the time and the next shows it;
            // startBlinker makes it visible right after starting.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the time once per second while playing; it reposts itself on the seek bar when there
     * is one, otherwise on the time view, and stops reposting once the service is no longer
     * playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                final int position = audioService.getPosition();
                // getPosition returns -1 when no position is known, and the text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // time is not available
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }
            final int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // time is not available
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, any non-empty album, artist and year follow
     * in parentheses, comma-separated, and a remote item appends its URI after a space; without a
     * title the URI alone is used. Example: title Song, album A, no artist, year 1999, remote URI
     * u gives Song (A, 1999) u. The result always goes through the listening_to string, even for a
     * null item.
     */
    private String describeTrack(final AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                // check for additional fields
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                trackDesc = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDesc += " (";
                    if (hasAlbum) {
                        trackDesc += album;
                        if (hasArtist) {
                            trackDesc += ", " + artist;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDesc += artist;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                }

                // extend the description with the stream URI
                if (item.isRemote()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Carries out a ringtone, notification or alarm request once external storage write permission
     * is held. ringtoneType here carries the track index from the context menu, and setRingtone
     * receives it as its trackIndex. Without the permission it shows a rationale dialog first or
     * asks directly, using action as the request code so onRequestPermissionsResult completes the
     * request; with it, the action picks the RingtoneManager type at once.
     */
    private void handleRingtoneRequest(int action, final int ringtoneType) {
        // The pending pair is stored first so the dialog callbacks and the permission result can
        // reuse it.
        pendingPermissionType = action;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // showConfirmDialog wires this listener to both buttons, so the
                                // button code decides: positive asks for the permission, anything
                                // else drops the pending request.
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio134861.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                    }

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the system prompt appears directly; the pending pair stays
            // set until onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            return;
        }

        // already have permission to write
        switch (action) {
            case PERMISSION_SET_RINGTONE: {
                setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_SET_NOTIFICATION_SOUND: {
                setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_SET_ALARM_SOUND: {
                setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        // The request is complete, so the pending pair is cleared; an unknown action only clears
        // it.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Finishes a fetch: the task and pending track are dropped at once, and the dialog swap is
     * posted to the handler so it runs on the main thread after the calling callback returns. The
     * posted code removes the progress dialog, copies the data into the trackInfo fields, resets
     * the scroll to the top and shows the info dialog, whose onPrepareDialog fills the views.
     */
    private void showTrackInfoDialog(final AudioItem track, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores it under PLAYLIST_MODE; commit writes synchronously. A null or
     * empty message shows no toast, which the options menu relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the value
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields. Real metadata, meaning anything other than null or the object
     * TrackMetadata.empty() returns (compared by identity), puts the song title under the track
     * title and builds a five-line block: online status, current and unique listeners, peak,
     * maximum and bitrate. A null metadata leaves artist, album and year untouched, which keeps
     * the values the tag callback set; a non-null one clears them.
     */
    private void setTrackInfo(AudioItem track, TrackMetadata metadata) {
        final String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: track title Radio and song title Tune give Radio, an empty line, then Tune.
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? (track.title + newLine + newLine + metadata.getSongTitle())
                    : track.title;
            shoutcastInfo = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        if (metadata != null) trackInfoArtist = "";
        if (metadata != null) trackInfoAlbum = "";
        if (metadata != null) trackInfoYear = "";
        // The description always comes from the playlist item.
        trackInfoDescription = track.description;
    }

    /**
     * Both buttons share okListener, so that listener has to switch on the button code;
     * cancelListener covers dismissal by cancelling.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this playlist,
     * so playback of some other playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingSelection = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingSelection) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingSelection) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when html is non-null and differs from lastHtml; a null URI therefore never starts a
     * metadata fetch.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Asks the user to grant the system write-settings permission that canWriteSettings checks. On
     * OK the system screen opens through startActivityForResult, and onActivityResult resumes
     * handleRingtoneRequest with the pending pair if canWriteSettings has become true.
     */
    private void requestWriteSettings(int action, final int ringtoneType) {
        pendingPermissionType = action;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                return;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // go to the user settings screen for this app
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI narrows the settings screen to the named
                                // package.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                return;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // brings the service's playlist in line with a newly loaded one
    private void mergePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist: if it is the activity's current object
        // nothing is re-indexed; if it does not match the new one the method returns and the
        // service keeps its own; otherwise the new playlist takes over the service's position.
        // Whenever it does not return, the service's playback state is copied onto the new
        // playlist before it is handed to the service.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item is the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by URI. Example: service playing URI x while its playlist
                    // says index 2, and x sits at 5 in the new list, gives index 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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
     * -1 asks for the text color of the toolbar theme attribute; if that attribute does not
     * resolve, themeColor keeps its previous value. Any other argument is used directly, as
     * onToolbarSwatchReady does with the dark swatch color. The result tints play, pause and stop
     * and colors the title and time text.
     */
    private void applyThemeColor(int themeId) {
        if (themeId == -1) {
            final int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeId = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                themeColor = themeId;
            }
        } else {
            themeColor = themeId;
        }

        themeAccentColor = themeColor;

        final int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is the phone ringtone; each failure shows a long toast and stops. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
     * and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!externalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            final AudioItem selectedItem = ((playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null);
            if (selectedItem != null) {
                // ringtoneTypeName throws for any type other than the three RingtoneManager ones,
                // so only those may reach these messages.
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // a ringtone can't be set on a device without telephony
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setIntent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter rather than the playlist;
     * nothing more happens without both an item and a service. The service receives the playlist
     * and a play intent for the index. trackTitleView is nulled so the next syncPlayerState
     * rewrites the title from the service, since it only does so while that field is null. If the
     * player is not bound yet, it binds with the same intent and syncing waits for
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    /**
     * statusText keeps the last text so it can be saved in the bundle and compared by the
     * broadcast handlers.
     */
    private void setTrackTitle(final String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        final int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild and expand the playlist.
     */
    private void createPlaylist() {
        final Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134861_PlaylistManager.class);

        // The expander's folder, modes and id are stored with setCurrentPlaylist before the EXPAND
        // intent is sent; the intent itself names the four resource arrays, the file to write and
        // SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED in
        // PlaylistManagerReceiver.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio134861/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio134861_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134861_track_files);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134861_track_titles);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134861_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134861_track_types);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        // Starts the refresh indicator, or defers it until the options menu exists.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. It is the second place auto-play runs: if the service is already bound when the
     * playlist arrives, AutoPlayTrack or track 0 starts under the same stopped-or-paused-elsewhere
     * rule as in onServiceConnected, and the request is cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134861));
        } else {
            final PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the flags are left as they are.
                if (!autoPlayPending) {
                    return;
                }
                final boolean playingSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity-specific file that getPreferences
     * returns for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) return shuffleMode;

        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            final int firstVisibleTrack = prefs.getInt(SAVED_STATE_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleTrack);
        }
    }

    /**
     * NO_POSITION (-1), as with an empty list or no fully visible row, is stored as 0. With a
     * playlist, the playback state name and current index go into the same file.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) return;

        int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleTrack == RecyclerView.NO_POSITION) {
            firstVisibleTrack = 0;
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt(SAVED_STATE_LIST_INDEX, firstVisibleTrack);
                if (playlist != null) {
                    ed.putString(SAVED_STATE_PLAYER_STATE, playlist.playbackState.name());
                    ed.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Needs the time view; the view is made visible right after the blinker starts.
     */
    private void startBlinker() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guard for most service-driven UI updates: true only if the service is bound and holds a
     * playlist matching this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean externalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressStartPending
     * makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a later menu creation does not
        // restart the indicator.
        progressStartPending = false;
    }

    private void stopBlinker() {
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
    }

    /**
     * Copies the service's state into the controls, only when it plays this playlist. The title
     * comes from the service only while trackTitleView is null, and the time from getPosition with
     * -1 shown as 0:00. While playing, the progress loop is restarted; removing callbacks first
     * keeps a second loop from running beside one already posted.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist over through setCurrentPlaylist, then asks the manager to SAVE it
     * to PLAYLIST_FILE_NAME.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.SAVE", null,
                this, Radio134861_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio134861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed) {
            menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if the permission now holds and a request is
     * pending, it resumes through handleRingtoneRequest, which may still ask for storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
                    handleRingtoneRequest(pendingPermissionType, pendingRingtoneType);
                }
            } else {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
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

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play intent names index 0.
                final int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous goes to the service; otherwise only
            // the local cursor moves and the list is redrawn, with no playback.
            if (isPlayingCurrentPlaylist()) {
                final Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as for previous: the service skips when it plays this playlist, otherwise
            // the local cursor advances as a manual step.
            if (isPlayingCurrentPlaylist()) {
                final Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
            // SEQUENTIAL.
            if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist counts as OFF, so the
            // first tap selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * The group picks the action and the item id is the track position. Id -1 and unknown groups
     * go to the superclass; every other case returns true, even when a flag or a missing playlist
     * made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(menuItemIndex);
                if (trackItem != null) {
                    // Showing the progress dialog also starts the fetch, because onPrepareDialog
                    // reads pendingTrack.
                    pendingTrack = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_SET_RINGTONE: {
                // Write-settings permission is checked first; handleRingtoneRequest then checks
                // storage permission. The menu position travels as the second argument.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(PERMISSION_SET_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_SET_RINGTONE, menuItemIndex);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(PERMISSION_SET_NOTIFICATION_SOUND, menuItemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_SET_NOTIFICATION_SOUND, menuItemIndex);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_ALARM: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(PERMISSION_SET_ALARM_SOUND, menuItemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_SET_ALARM_SOUND, menuItemIndex);
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE_TRACK: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuItemIndex);
                        if (track != null) {
                            String message = describeTrack(track);
                            // An empty description falls back to listening_to with the app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY_FROM_CACHE: {
                // Downloads the track and plays it when done: a play intent for this playlist and
                // index is wrapped in a PendingIntent, together with a second PendingIntent that
                // reloads the playlist file through the manager.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(menuItemIndex);

                    // don't cache non-downloadable items
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart; with flags 0, a
                        // PendingIntent whose intent differs only in extras would resolve to an
                        // existing one and keep its older extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist existingPlaylist = playlist;
                        final String title = track.title;

                        final Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);

                        if (existingPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", existingPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134861_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        }

                        // intent to load the most current playlist from the manager
                        final Intent loadIntent = Radio134861_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // the play intent is sent once the download is complete
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // The download goes through the bound cache service directly, or
                            // otherwise through a DOWNLOAD intent carrying the same PendingIntent
                            // and the AUTOPLAY flag.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_ADD_TO_CACHE: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(menuItemIndex);

                    // don't cache non-downloadable items
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Same choice between the bound service and a DOWNLOAD intent, but queued
                        // without playback.
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_REMOVE_FROM_CACHE: {
                // Acts only with a bound cache service, which cancels the track's download.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_TRACK_NOW: {
                playTrack(menuItemIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_PAUSE_TRACK: {
                // Pause and stop act only when the chosen row is the current index of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case MENU_GROUP_STOP_TRACK: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case MENU_GROUP_RESET_TRACK: {
                // For the service's current track in this playlist, the playback position and the
                // cached progress are both reset; for any other track only the cached progress,
                // and only with a cache service. The list redraws only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean resetNeeded = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        resetNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
                        resetNeeded = true;
                    }
                    if (resetNeeded) {
                        final RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DELETE_FROM_CACHE: {
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(menuItemIndex);
                    if (track != null) {
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores dialog and title state from the bundle, then
        // gets a playlist either from the manager for expandable playlists or straight from the
        // resource arrays.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134861_activity_title);

        // The control layout is inflated before the buttons are looked up so views from it can be
        // found.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                // if view did not get inflated, turn it off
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Also true when a fetch was still pending; it sets the accepted playlist cache age to 0
        // below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once; the refresh and expandable flags are
            // restored so the menu and onStop behave as before recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        final boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of the first track is only for a fresh start that did not come from a
        // notification, while AutoPlayTrack is read whenever there is an intent.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is requested with LOAD and arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a fixed one is built here from the four resource
        // arrays and shown at once.
        if (!Radio134861_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio134861_track_types, R.array.Radio134861_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // a cached playlist is accepted for a day unless track info is being shown
                final long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                final Intent loadIntent = new Intent(
                        "com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio134861_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

                startService(loadIntent);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio134861/radio_playlist_0";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio134861_track_files,
                        R.array.Radio134861_track_titles,
                        R.array.Radio134861_track_descriptions,
                        R.array.Radio134861_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running: after recreation the restored flags are kept, on a fresh
            // start they are recomputed; the refresh indicator is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio134861_track_types, R.array.Radio134861_track_files);
            }
            if (Radio134861_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the text color from the toolbar theme; onToolbarSwatchReady later applies
        // the swatch color.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog, which runs
     * each time showDialog shows one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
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

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog while a fetch runs cancels the task with
                        // interruption and drops the pending track.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to show as an action with the share icon; when shareMenuShown
        // is false it is removed instead.
        if (shareMenuShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // With needRefreshAction the refresh item is kept for show and hide and a deferred start
        // is applied now; otherwise it is removed and refreshMenuItem cleared so showRefreshAction
        // defers again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then asks the manager to expand the playlist again.
            case R.id.refresh: {
                saveScrollPosition();
                createPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The message prefers the service's now-playing text, unless it is the no_track
            // placeholder, plus the URI of a remote current item; without a track in the service
            // it describes the playlist's current item; an empty message becomes listening_to with
            // the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                final String shareText = message.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : message;
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // R.id.stop is also the control button's id; here it sends the stop action when bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so restoreScrollPosition finds it after a
        // reload or recreation.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog each section is filled from the trackInfo fields; for the progress
        // dialog the fetch that ends in showTrackInfoDialog starts.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title falls back to track_has_no_title.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section hides its heading, divider and text together when its
                // value is null or empty.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch depends on the track: a live stream fetches server metadata for its URI,
            // an asset reads tags from the packaged file, and anything else reads tags from the
            // stream URI. Each task is kept in trackInfoTask so cancelling can stop it.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingTrack = item;
                        final MetadataTask metadataTask = new MetadataTask(new MetadataTask.LoadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfoDialog(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // For a live stream whose URI isDifferentHtml rejects, the dialog opens at
                    // once with empty metadata.
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }

                pendingTrack = item;
                // Tag results go to the artist, album and year fields; showTrackInfoDialog is then
                // called with null metadata so setTrackInfo leaves them in place.
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        showTrackInfoDialog(item, null);
                    }
                };
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        final String url = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder, a slash and the item's URI;
                        // folder Radio134861/radio_playlist_0 and a.mp3 give
                        // Radio134861/radio_playlist_0/a.mp3. Without a folder the URI is used as
                        // it is.
                        final String assetFile = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still ends in an info dialog, with empty
                        // metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfoDialog(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No pending track, so the progress dialog is only removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action constant from handleRingtoneRequest. On a grant,
        // pendingRingtoneType, which holds the track index, goes to setRingtone with the matching
        // RingtoneManager type; an empty result array, as when the request is interrupted, counts
        // as denied. The pending pair is cleared in every case.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here match those read in onCreate. The scroll offset is written only while the info
        // dialog is showing; otherwise onCreate reads its default of 0.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the player service unless it is bound or binding, registers the three local
        // receivers and syncs the controls; onStop undoes each of these.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START intent also carries the
            // player type.
            final Intent startIntent = new Intent(
                    "com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Syncing does nothing until the service is connected, and onServiceConnected repeats it.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds, unregisters the receivers, stops the progress loop and forgets cached
        // views so they are looked up again.
        super.onStop();

        if (playlistExpandable && !Radio134861_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset only here, together with serviceBound.
        if (serviceBound) {
            unbindService(playerConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Nulling trackTitleView makes the next syncPlayerState rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int colorPrimary, final int colorPrimaryDark) {
        // -1 for the primary color leaves the control background as it is; the dark color always
        // goes to applyThemeColor, where -1 again means resolve from the theme.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout controlGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (controlGroup != null) controlGroup.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(colorPrimaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the activity's playlist with the
     * manager's current one, reset repeat to OFF, apply the shuffle mode, merge it into the
     * service and redraw; LOADED also saves and syncs the controls, while EXPANDED collapses the
     * refresh indicator. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only if it holds
                // no playlist or one matching the old playlist, so a service busy with a different
                // playlist is not taken over.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Radio134861_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so a new one is expanded from the resource
            // arrays.
            if ("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                createPlaylist();
                return;
            }
            if ("com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Radio134861_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            // An ERROR broadcast carries a status name, and only ERROR_EXPANDING is acted on; a
            // name that is no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            if (!"com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app520548.Radio134861.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING: {
                            // stop updating the playlist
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
        }

    }

    /**
     * Applies the service's state, position, title and error broadcasts to the controls, but only
     * while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and start the blinker, Stopped resets the time,
                // shows play and also blinks, and Paused shows play with a steady time. The list
                // is redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinker();

                        // reset the status / now playing text to the default if we're not playing
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        startBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar moves only if it has been looked
                // up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // change the track title
                String titleText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty one becomes an empty
                // title when the service is stopped and the current text is not the placeholder.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    // don't update if we're done playing and the existing text is not the default
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
                return;
            }
            // TRACK_CHANGED leads to no change here; for ERROR, a non-null message replaces the
            // title.
            if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Checks every track of the playlist against the cache service's records in the background and
     * returns whether any record changed; onPostExecute redraws the list if so.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio134861 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            final Playlist playlist = activity.playlist;
            boolean playlistDirty = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (playlist != null && activity.audioCacheService != null) {
                // storageAvailable holds the cache-enabled setting and downloadQueued the
                // auto-download setting; with the cache off, every cached record is treated as
                // missing its file.
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playingSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside this playlist the current item is AudioItem.empty(), and playingSame
                    // guards every use of isCurrent.
                    final AudioItem currentItem = (playingSame) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        final AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);

                            // If the file is tracked, see if it was downloaded and, if so, whether
                            // the file is missing or still there.
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A record flagged cached whose file is gone loses the flag; an
                                // unflagged record in DOWNLOADED state gets the flag if the file
                                // exists and is reset to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        playlistDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistDirty = true;
                                }

                                // see if we should download the item and, if so, queue it up
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live item is
                                // queued again; otherwise a PLAYING or STREAMING record for any
                                // track the service is not playing here is set to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingSame || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    playlistDirty = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is skipped. Example:
                            // the service paused on track 4 of this playlist marks track 4 PAUSED
                            // and makes the result true.
                            if (playingSame && isCurrent) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                playlistDirty = true;
                            }
                        }
                    }
                } else {
                    // without the audio service only the downloaded state is checked
                    final int size = activity.playlist.size();
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        final AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Same file check as above without the playback states: a flagged
                                // record whose file exists is left alone.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistDirty = true;
                            }
                        }
                    }
                }
            }

            return playlistDirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // A cancelled task never redraws.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
