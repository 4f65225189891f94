/*
 * Lists the tracks named in this activity's resource arrays in a RecyclerView and controls their
 * playback through a bound AudioService, with an AudioCacheService connection used for download
 * and cache actions. The playlist is built directly from the resource arrays, or, when it is
 * expandable, loaded, expanded and saved by Radio134927_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds the audio
 * service and registers the receivers, and onStop saves, unbinds and unregisters them. When the
 * service connects, the activity and the service agree on one playlist before any automatic
 * playback starts. Context-menu actions set ringtones through SetRingtoneService after storage and
 * write-settings permissions, share text, fetch track info into managed dialogs 2 and 3, and
 * queue, cancel or delete cached downloads.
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
 * The adapter built in refreshList gets this activity three times, so track clicks and
 * context-menu creation come back here through onTrackClick and onCreateTrackContextMenu.
 * Control-button taps arrive through onClick.
 */
public class Radio134927 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable is the only place it is used,
     * and it passes the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady, and only when the toolbar reports a background other
     * than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text put in the track title view. setTrackTitle stores it, onSaveInstanceState saves
     * it, and onCreate restores it. The Stopped and now-playing branches of AudioServiceReceiver
     * compare it with the no_track string.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so each receiver is registered
     * at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and clears any running sync so the task does not run against a stopped
     * activity.
     */
    private Radio134927.CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2 in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState to fill in fields and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold what dialog 2 shows. setStreamInfo or the info listeners fill them,
     * onPrepareDialog reads them, and they go through the saved-instance bundle so the dialog
     * shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. While it is non-null,
     * onSaveInstanceState saves it and onCreate treats the activity as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch that is running for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's URI by isNewBadHtml and carried across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Chooses between loading through the playlist manager and building the playlist from
     * resources in onCreate. It also decides whether onStop saves the playlist and whether
     * onRestart refreshes ads.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * refreshList and the service connection first sees both a playlist and a service consumes it
     * and resets it.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration change asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionTask cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate replaces it with the app accent color, which the share
     * text uses to get the app name.
     */
    int accentColor = -1;
    /**
     * Sound request waiting on a permission prompt, with the track it targets. Request types 1, 2
     * and 3 stand for ringtone, notification and alarm, and also serve as the permission request
     * code. -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values. applyThemeColor overwrites both before they are used on any view.
     */
    private int controlsColor = -536870913;
    private int controlsAccentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindingService
     * keeps onStart from issuing a second bindService while a bind is already in flight.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * The ringtone, notification and alarm flags control both whether the context menu offers each
     * sound entry and whether onContextItemSelected acts on it.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Controls the share context entry. showShareAction decides whether the toolbar share action
     * is kept in onCreateOptionsMenu.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Blink phase for the elapsed-time view. The blinker runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper. Track-info
     * results are posted through it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent extra "AutoPlayTrack", where -1 means none. It
     * takes precedence over autoPlayFirst and is cleared after its first use.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service. get() can yield
            // null, so every later use below checks audioService first.
            Radio134927.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio134927.this.serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so a session already
            // playing this playlist shows its title and time at once.
            Radio134927.this.updatePlaybackUi();
            // A service paused on this playlist makes the elapsed time blink, just as a Paused
            // broadcast would.
            if (Radio134927.this.audioService != null && Radio134927.this.isPlayingThisPlaylist()
                    && Radio134927.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio134927.startBlinking(Radio134927.this);
            }
            if (Radio134927.this.playlist != null && Radio134927.this.audioService != null) {
                Playlist servicePlaylist = Radio134927.this.audioService.getPlaylist();
                // A service that already holds a non-empty matching playlist keeps its own
                // instance, and the activity and adapter switch to it so both share one current
                // index and state. A service holding a different non-empty playlist is left alone.
                // An empty service is given this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio134927.this.playlist.matches(servicePlaylist)) {
                        Radio134927.this.playlist = servicePlaylist;
                        Radio134927.this.audioService.playerType = 3;
                        Radio134927.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio134927.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio134927.this.audioService.setPlaylist(Radio134927.this.playlist);
                    Radio134927.this.audioService.playerType = 3;
                    Radio134927.this.audioService.setAutoStart(false);
                }
                boolean matches = Radio134927.this.playlist.matches(Radio134927.this.audioService.getPlaylist());
                // Java binds && tighter than ||, so the service counts as idle when it is stopped,
                // or when it is paused on a different playlist. A pause on this same playlist is
                // not idle, so auto-play never overrides a track the user paused here.
                boolean idle = Radio134927.this.audioService.isStopped() || Radio134927.this.audioService.isPaused() && !matches;
                // The explicit track from the intent wins over autoPlayFirst. Both flags are
                // cleared even when nothing played, so refreshList cannot replay the request
                // later.
                if (Radio134927.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Radio134927.this.playTrack(Radio134927.this.autoPlayTrack);
                    }
                    Radio134927.this.autoPlayTrack = -1;
                    Radio134927.this.autoPlayFirst = false;
                    return;
                }
                if (Radio134927.this.autoPlayFirst) {
                    if (idle) {
                        Radio134927.this.playTrack(0);
                    }
                    Radio134927.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy nulls it,
            // so the code that checks it for null still sees the old service.
            Radio134927.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service arrives as the same kind of ServiceBinder as the audio service.
            Radio134927.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio134927.this.cacheServiceBound = true;
            // The current cache file is set before the activity-specific file is passed to
            // mergeAndDelete, in that order.
            Radio134927.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio134927.this.audioCacheService.mergeAndDelete("Radio134927_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio134927.this.cacheServiceBound = false;
            // Dropping the binding task lets a later connection attempt start from nothing.
            Radio134927.this.cacheBinding = null;
        }
    };
    // Toggles the visibility of the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio134927.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the text's layout
                // space, so the controls do not shift while the time blinks.
                if (Radio134927.this.blinkVisible) {
                    view = Radio134927.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio134927.this.timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio134927.this.blinkVisible = !Radio134927.this.blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends by
     * itself on pause or stop. It is posted on the seek bar when there is one, otherwise on the
     * time view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio134927.this.audioService != null) {
                if (Radio134927.this.seekBar != null) {
                    int position = Radio134927.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position. The text then falls back
                    // to "0:00", and the seek bar is given -1, which ProgressBar clamps to its
                    // minimum.
                    if (position != -1) {
                        Radio134927.this.seekBar.setProgress(position);
                        Radio134927.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio134927.this.seekBar.setProgress(position);
                        Radio134927.this.setCurrentTimeText("0:00");
                    }
                    if (Radio134927.this.audioService.isPlaying()) {
                        Radio134927.this.seekBar.postDelayed(Radio134927.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio134927.this.audioService.getPosition();
                if (position != -1) {
                    Radio134927.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio134927.this.setCurrentTimeText("0:00");
                }
                if (Radio134927.this.audioService.isPlaying()) {
                    Radio134927.this.timeCurrentView.postDelayed(Radio134927.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title with extras gets them in parentheses, for
     * example title "Song", album empty, artist "Band", year "1999" gives "Song (Band, 1999)". A
     * remote item appends a space and its URI. An item without a title falls back to its URI
     * alone, and a null item leaves the text empty.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The separators depend on which parts are present. Album comes first, then
                // artist, then year, joined by ", ", and a lone year is used as it stands.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is passed through the listening_to format string, so the result
        // carries that string's wording around it.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. checkSelfPermission
     * returns 0, PERMISSION_GRANTED, when it is. Without the grant, a rationale dialog or a direct
     * request follows, using the request type as the request code so onRequestPermissionsResult
     * can tell the three sound kinds apart.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // A rationale is shown only after an earlier refusal. Its OK button issues the same
            // permission request the else path issues directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Any
                        // answer other than positive drops the pending request.
                        switch (which) {
                            case -2:
                                Radio134927.this.pendingRequestType = -1;
                                Radio134927.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio134927.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio134927.this.pendingRequestType);
                                return;
                            default:
                                Radio134927.this.pendingRequestType = -1;
                                Radio134927.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio134927.this.pendingRequestType = -1;
                        Radio134927.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending values stay set here, because onRequestPermissionsResult needs
            // pendingTrackIndex when the answer comes back.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types map to RingtoneManager constants: 1 to TYPE_RINGTONE (1), 2 to
        // TYPE_NOTIFICATION (2), and 3 to TYPE_ALARM (4). Any other value does nothing.
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Clears the fetch state at once, so a recreation from here on does not restart the fetch. The
     * dialog work is then posted through the handler. There, removeDialog(3) drops the progress
     * dialog, the fields are filled, and dialog 2 opens with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio134927.this.removeDialog(3);
                    Radio134927.setStreamInfo(Radio134927.this, item, metadata);
                    Radio134927.this.trackInfoScrollY = 0;
                    Radio134927.this.showingTrackInfo = true;
                    Radio134927.this.showDialog(2);
                    Radio134927.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be the
     * same object. The mode is then stored by enum name under "PLAYLIST_MODE" with a synchronous
     * commit. A toast appears only for non-empty text, which is why the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through its setter rather than into its playlist
     * field. The mode is stored by name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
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
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Fills the dialog 2 fields for a stream. The test against TrackMetadata.empty() is by
     * reference, so only that shared empty instance counts as no metadata. With metadata, the
     * title becomes the item title, a blank line and the song title, and the shoutcast block gets
     * five lines: status, current and unique listeners, peak, max and bitrate. A non-zero status
     * reads as online.
     */
    static void setStreamInfo(Radio134927 radio, AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            radio.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(radio.getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            radio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        radio.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied, so onPrepareDialog hides those sections for streams.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing and its playlist matches this one. Otherwise
     * play is shown, so a different playlist playing elsewhere still leaves the play button here.
     * The buttons are found once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * Resolves the cache file name through the cache service and checks that the file exists. It
     * is false when there is no cache service or the path is null or empty.
     */
    static boolean isInCache(Radio134927 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to
     * decide whether to fetch live metadata or show the stream with empty metadata.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On API 23 and up, changing system sounds needs the write-settings grant, which only the
     * system settings screen can give. OK opens that screen for this package with request code 50,
     * and onActivityResult picks the request back up. Cancel and back drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio134927.this.pendingRequestType = -1;
                        Radio134927.this.pendingTrackIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        Radio134927.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio134927.this.pendingRequestType = -1;
                        Radio134927.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio134927.this.pendingRequestType = -1;
                Radio134927.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. If the service holds
     * a playlist other than the activity's own object, the new list must match it, or nothing at
     * all is handed over. The service's index is kept when its item is still the service's current
     * item. Otherwise the current item is found in the new list by item, then by URI. For example,
     * a current item that moved from index 4 to 6 makes 6 current.
     */
    static void syncServicePlaylist(Radio134927 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the equals comparison below, which appears to rely on Playlist's
                // shared state being set up.
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals((Object) radio.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service, so saveListState and the adapter
                // read the real state from the new object.
                playlist.playbackState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace its text instead of queueing a toast per
     * tap. Null or empty text shows nothing.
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

    /**
     * A color of -1 means taking the text color of the toolbar theme. The accent is the theme's
     * secondary color derived from that, falling back to the control color when the theme
     * attribute cannot be resolved. SRC_IN tints only the opaque pixels of the play, pause and
     * stop icons.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int resolveAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveAttr));
            }
        } else {
            this.controlsColor = color;
        }
        controlsAccentColor = this.controlsColor;
        int resolveAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resolveAttr != 0) {
            controlsAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resolveAttr), this.controlsColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and not a ringtone on a device without telephony. soundType 1 is
     * RingtoneManager.TYPE_RINGTONE. Each failure shows a long toast and stops. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!isPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view lazily, so it is a no-op when the controls layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first, so the service starts at the chosen item. Nothing
     * is sent unless the adapter has an item at that index and the service is known.
     * trackTitleView is nulled so the next updatePlaybackUi fetches the new title. When the
     * service is not bound yet, the bind callback refreshes the UI instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores the text in statusText, even when no title view exists, so it is saved with the
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value, such as the request type 3,
     * throws IllegalArgumentException, so callers must pass the converted constant.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Passes the base playlist to the manager through its static shared slot, with no items of its
     * own. The intent carries only the resource array ids, the file name and the save flag. The
     * manager fills the list from those arrays and saves it, and the result arrives as
     * PLAYLIST_EXPANDED, which stops the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134927_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio134927/radio_playlist_36";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio134927_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio134927_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio134927_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio134927_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio134927_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134927_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * position. It then runs the same auto-play rule as the service connection: an explicit track
     * first, else the first track on a fresh launch, and in both cases only when the service is
     * stopped or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134927));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending track or first-track request there is nothing to start, and
                // returning here keeps autoPlayFirst unchanged.
                if (!autoPlayFirst) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The mode preferences live in this fixed file name, separate from the activity-private
     * preferences that restoreListPosition and saveListState use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Reads the index saved by saveListState from the activity-private preferences, defaulting to
     * 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, for example an empty
     * list. The playback state name and current index go with it, and commit writes them
     * synchronously before the activity pauses.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
     * Forces the time view visible after stopping, because the blinker may stop in its hidden
     * phase.
     */
    static void stopBlinking(Radio134927 radio) {
        if (radio.blinker != null && radio.timeCurrentView != null) {
            radio.blinker.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses matches, not identity, so an equivalent playlist instance held by the service still
     * counts as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so the check passes at
     * once.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Looks up the seek bar if onStop has dropped it, then zeroes both the bar and the time text.
     */
    static void resetProgress(Radio134927 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTimeText("0:00");
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A device without telephony is not a phone, while a
     * missing TelephonyManager is treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED. Any other storage state blocks setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, the request is only recorded, and onCreateOptionsMenu
     * expands the refresh item's action view later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Also clears the recorded request, so a menu created later does not show stale progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    static void startBlinking(Radio134927 radio) {
        if (radio.blinker != null) {
            radio.blinker.start();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is fetched only when the
     * cached title view is null, which playTrack and onStop arrange. The updater is removed before
     * it is posted, so exactly one one-second chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through the same static shared slot as in expandPlaylist.
     * The intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.action.SAVE", null,
                this, Radio134927_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134927_playlist.json");
        Radio134927_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as a RecyclerView row with no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134927_activity_title);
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
        // Delegates to the shared static helper with this activity and the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 comes from the write-settings screen, which gives no useful result code, so
        // the permission is checked again. When granted, the pending request continues into the
        // storage permission step. When refused, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The play button resumes the playlist's current index, or 0 without a playlist. Prev and
        // next go to the service when this playlist is the one playing. Otherwise they only move
        // the local cursor and redraw the list, so nothing starts playing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between sequential and shuffle. Without a playlist, the comparison
                    // uses getPlaylistMode instead.
                    if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A null
                    // mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so it goes to the superclass. For every other
        // item, the item id is the playlist index set in onCreateTrackContextMenu.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the item and opens progress dialog 3. onPrepareDialog(3) then
        // starts the fetch for trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    // Each sound action first needs the write-settings grant, then the storage
                    // permission, before setAsSound runs.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildListeningText(selected);
                            // If the built text were empty, the app name would go into
                            // listening_to instead.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            case 11:
                // Stream and cache, playing once the download has started
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent below gets a fresh request code, because
                        // PendingIntent identity ignores extras. Without distinct codes, a new
                        // play intent could reuse an earlier one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio134927_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio134927_PlaylistManager.createLoadIntent(this, "Radio134927_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The cache service fires this play intent when the download allows
                        // playback. A bound cache service gets it directly, otherwise it travels
                        // in a DOWNLOAD start intent with AUTOPLAY set.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are cached. Without a
                    // bound cache service, a start intent with AUTOPLAY false queues the download.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service. Without one, the action does nothing.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of this
                // playlist in the service, so pausing one row cannot stop another track.
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resetting progress on the current track rewinds the service and zeroes the
                // cached progress. On any other track, only the cached progress is zeroed, which
                // needs the cache service. The list is redrawn only when something changed.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The controls stub is inflated with the radio layout. -1 is View.NO_ID, so the inflated
        // root keeps the id from its own layout. A failed inflate hides the stub.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134927_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        // Rows are fixed size, so adapter changes do not re-measure the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // A saved bundle brings back the track-info dialog state, title text and refresh flags. A
        // saved trackInfoItem counts as restoring track info even when the dialog flag is false.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of the first track happens only on a fresh launch that did not come from the
        // notification, never on recreation.
        autoPlayFirst = bundle == null && !fromNotification;
        // A load already running in the manager is not started again. In that case the flags are
        // recomputed only on a fresh create, and progress is shown if an expansion is running.
        if (!Radio134927_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio134927_track_types,
                    R.array.Radio134927_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The load asks for a maximum age of 86400000 ms, one day. It asks for 0 while the
                // track-info dialog is shown or being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.action.LOAD",
                        null, this, Radio134927_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                        "Radio134927_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, and refreshList shows it at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio134927/radio_playlist_36";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Radio134927_track_files,
                        R.array.Radio134927_track_titles,
                        R.array.Radio134927_track_descriptions,
                        R.array.Radio134927_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio134927_track_types, R.array.Radio134927_track_files);
            }
            if (Radio134927_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog can fill
                // it on every show and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The flag is cleared on OK and on cancel, so the dialog is not reopened
                        // after recreation.
                        Radio134927.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio134927.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one. The fetch state is cleared
                        // so it is not saved.
                        if (Radio134927.this.trackInfoTask != null) {
                            Radio134927.this.trackInfoTask.cancel(true);
                            Radio134927.this.trackInfoTask = null;
                            Radio134927.this.trackInfoItem = null;
                            Radio134927.this.removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share as a toolbar button.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a progress request recorded
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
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
        // Cancels a running track-info fetch and drops the service reference, so nothing here
        // touches the destroyed activity afterwards.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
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
            case R.id.refresh:
                // The scroll position is saved before expanding, so the reloaded list returns to
                // the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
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
            case R.id.share: {
                String text = "";
                // The share text prefers the service's now-playing text, unless it is the no_track
                // placeholder. A remote current item adds its URI. Without a track in the service,
                // the local current item is used. The app name is the final fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
        // Saves the list position and playback state every time the activity pauses.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section, artist, album, year, shoutcast and description, is shown with
            // its heading and line only when its text is non-empty. Otherwise all three views are
            // hidden.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, because scrollTo before layout would be clamped to
                        // an empty content height. The scroll position is restored only when a
                        // description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio134927.this.trackInfoScrollY);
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
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch metadata only when isNewBadHtml allows it. Otherwise the
                // dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Radio134927MetadataListener listener = new Radio134927MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                Radio134927TrackInfoListener listener = new Radio134927TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder, for example folder
                        // "Radio134927/radio_playlist_36" and URI "a.mp3" open
                        // "Radio134927/radio_playlist_36/a.mp3". A null or empty folder uses the
                        // URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and posts the
                        // no-tags result, so the progress dialog still closes.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio134927TrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }
                // Non-asset items that are not live streams have their tags read from the URI by a
                // stream task.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // A null item means the fetch cannot start, so the failure runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio134927TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted. 0 is
                // PERMISSION_GRANTED. In every case the pending request is cleared afterwards.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while dialog 2 is showing. Otherwise
        // the offset stored earlier is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every start from the stored player preference.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses an intent with the START action and player type 3. Binding alone does not
        // deliver the action as a start command. The connection callback does the rest.
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for state, text, position, track and error broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts for
        // this activity.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and no save is already running.
        if (playlistIsExpandable && !Radio134927_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when bound. bindingService is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the progress chain on both views it may be posted on, then drops the cached title
        // view and seek bar so the next start looks them up again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        // A background of -1 leaves the controls background unchanged. The text color is always
        // applied, with -1 falling back to the theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(color);
    }

    /**
     * The override is empty and does not call super, so nothing happens when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {}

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
            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Computed before the playlist is swapped: the loaded list goes to the service
                // only when a service exists and it holds no playlist or one matching the playlist
                // the activity showed before.
                if (Radio134927.this.audioService == null
                        || Radio134927.this.audioService.getPlaylist() != null
                        && !Radio134927.this.audioService.getPlaylist().matches(Radio134927.this.playlist)) {
                    updateService = false;
                }
                // A loaded playlist always starts with repeat OFF and the shuffle mode from
                // getPlaylistMode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio134927.this.getPlaylistMode();
                Playlist sharedPlaylist = Radio134927_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio134927.this.playlist = sharedPlaylist;
                    Radio134927.this.playlist.repeatMode = repeatMode;
                    Radio134927.this.playlist.shuffleMode = shuffleMode;
                    Radio134927.syncServicePlaylist(Radio134927.this, Radio134927.this.playlist);
                    Radio134927.this.refreshList();
                    // A freshly loaded playlist is saved again at once, after it has been synced
                    // with the service.
                    Radio134927.this.savePlaylist();
                    if (updateService) {
                        Radio134927.this.audioService.setPlaylist(Radio134927.this.playlist);
                        Radio134927.this.audioService.playerType = 3;
                    }
                    Radio134927.this.updatePlaybackUi();
                    if (Radio134927.this.audioService != null && Radio134927.this.isPlayingThisPlaylist()
                            && Radio134927.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio134927.startBlinking(Radio134927.this);
                    }
                }
                return;
            }
            // A playlist that could not be loaded is built again by expansion from the resource
            // arrays.
            if ("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio134927.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like loading, but without a save, because the expand
                // request already asked the manager to save. It ends the refresh progress even
                // when no playlist came back.
                if (Radio134927.this.audioService == null
                        || Radio134927.this.audioService.getPlaylist() != null
                        && !Radio134927.this.audioService.getPlaylist().matches(Radio134927.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio134927.this.getPlaylistMode();
                Playlist sharedPlaylist = Radio134927_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio134927.this.playlist = sharedPlaylist;
                    Radio134927.this.playlist.repeatMode = repeatMode;
                    Radio134927.this.playlist.shuffleMode = shuffleMode;
                    Radio134927.syncServicePlaylist(Radio134927.this, Radio134927.this.playlist);
                    Radio134927.this.refreshList();
                    if (updateService) {
                        Radio134927.this.audioService.setPlaylist(Radio134927.this.playlist);
                        Radio134927.this.audioService.playerType = 3;
                    }
                }
                Radio134927.this.stopRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach the status check. PlaylistStatus.valueOf throws for a
            // name that is not a constant, and only ERROR_EXPANDING stops the refresh progress.
            if (!"com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app520548.Radio134927.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio134927.this.stopRefreshProgress();
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service's playlist matches this
            // activity's, so another screen's playback does not change these controls.
            if (!Radio134927.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // AudioService.PlaybackState.valueOf throws on a missing or unknown state string.
                // Each handled state sets the buttons and blinking, and the list is redrawn
                // afterwards so the rows show the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio134927.this.audioService != null) {
                            Radio134927.this.setTrackTitle(Radio134927.this.audioService.getNowPlayingText());
                        }
                        Radio134927.this.updatePlayPauseButtons(true);
                        Radio134927.stopBlinking(Radio134927.this);
                        if (Radio134927.this.seekBar != null) {
                            Radio134927.this.seekBar.setProgress(0);
                        }
                        Radio134927.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio134927.resetProgress(Radio134927.this);
                        Radio134927.this.updatePlayPauseButtons(false);
                        Radio134927.stopBlinking(Radio134927.this);
                        // Stopping clears the title, unless it already shows the no_track
                        // placeholder.
                        if (Radio134927.this.statusText != null
                                && !Radio134927.this.statusText.equals(Radio134927.this.getString(R.string.no_track))) {
                            Radio134927.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls updatePlaybackUi, which restarts the one-second progress
                        // chain.
                        Radio134927.this.updatePlaybackUi();
                        Radio134927.this.updatePlayPauseButtons(true);
                        Radio134927.stopBlinking(Radio134927.this);
                        break;
                    case Paused:
                        Radio134927.this.updatePlayPauseButtons(false);
                        Radio134927.startBlinking(Radio134927.this);
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio134927.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio134927.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    Radio134927.this.seekBar.setProgress(position);
                    Radio134927.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                Radio134927.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty text that arrives after
                // the service has stopped is blanked, unless the placeholder is showing, so a
                // stale title does not come back.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio134927.this.audioService != null
                            && Radio134927.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio134927.this.statusText != null
                            && !Radio134927.this.statusText.equals(Radio134927.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio134927.this.getString(R.string.no_track);
                }
                Radio134927.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED is accepted but changes nothing here. An ERROR shows its message in
            // the title when it has one.
            if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio134927.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Radio134927 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // An item from another playlist is compared against AudioItem.empty(), so
                    // isCurrentItem is false for every row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is kept only while caching is enabled and the file
                                // still exists, otherwise it is cleared. A DOWNLOADED item without
                                // the flag gets the flag when its file exists and caching is on,
                                // otherwise it goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepCached && Radio134927.isInCache(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && Radio134927.isInCache(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the snapshot read above, before any change
                                // made in this pass. Queued items are queued again when
                                // auto-download is on. A PLAYING or STREAMING mark on anything but
                                // the service's current item becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // it as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached flag and DOWNLOADED checks run.
                    // Items that need no change continue without setting changed.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && Radio134927.isInCache(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && Radio134927.isInCache(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed, the task was not cancelled, and the
            // activity still has a list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
