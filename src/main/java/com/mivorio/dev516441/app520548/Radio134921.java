/*
 * Runs a radio-station playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, next and previous requests to a bound AudioService as start-service
 * intents. onStart binds the service and registers three local broadcast receivers, whose
 * callbacks update the title, elapsed time, buttons and list rows. onStop may save the playlist,
 * then unbinds the service and unregisters the receivers. A playlist manager service loads or
 * expands the playlist in the background and reports back by broadcast; the activity then adopts
 * the new playlist and keeps the service's current track in step. Context-menu actions set a track
 * as a ringtone, notification or alarm sound through a two-stage permission flow, share it, cache
 * it, or show a track info dialog filled by a background metadata fetch.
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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import com.mivorio.dev516441.app520548.Playlist.PlaylistSource;
import com.mivorio.dev516441.app520548.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app520548.Playlist.RepeatMode;
import com.mivorio.dev516441.app520548.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar, and setupPlaylistAdapter also passes
 * it to PlaylistAdapter as the row-click listener and the context-menu builder. So row taps arrive
 * in onTrackClick and menu construction in onCreateTrackContextMenu.
 */
public class Radio134921 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Holds the last real swatch color passed to onToolbarSwatchReady, which paints it onto the
     * music controls. A swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAccentColor, and the share
     * paths pass it to AppInfo.getAppName when they build their fallback text.
     */
    int themeId = -1;
    /**
     * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry one
     * ringtone request across the asynchronous permission prompts. Each prompt path resets both to
     * -1 once it is answered, declined or cancelled. onActivityResult retries only while both are
     * still set.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starts as STREAM and is replaced on every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Holds the last text given to setTrackTitle and is saved in instance state, so a recreated
     * activity shows the same title. The Stopped and now-playing handlers compare it with the
     * no_track placeholder to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy. It is not cleared on
     * disconnect. Almost every action checks it for null, because clicks and broadcasts can arrive
     * before the bind completes.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled only by cacheConnection. When it is null, the cache-related context actions fall back
     * to sending intents straight to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Created on first use in showToast and then reused, so a new shuffle or repeat message
     * replaces the visible one instead of waiting behind it.
     */
    private Toast toast = null;

    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask keeps the white RGB and lowers alpha to 0xDF (223 of
     * 255). applyToolbarTheme replaces both colors once a toolbar theme or swatch color is known.
     */
    private int primaryColor = Color.WHITE & 0xDFFFFFFF;
    private int secondaryColor = Color.WHITE & 0xDFFFFFFF;

    /**
     * Static, so one checker serves every instance. isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop.
     * serviceStartRequested stops onStart from issuing a second bindService while one is still
     * pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers. Only sharing starts enabled,
     * so the ringtone, notification and alarm entries are not offered while their flags stay
     * false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Must be found in onCreate before any playlist is installed. setupPlaylistAdapter returns
     * early without it, and several handlers call getAdapter on it directly.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the item whose info the progress dialog (id 3) is fetching. It is saved as a
     * Parcelable, so a recreated activity can restart the fetch. It is cleared when the fetch
     * finishes, fails, is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * isNewHtml compares stream URIs with it: a live stream whose URI equals this value skips the
     * metadata fetch and shows the info dialog without statistics. It is saved and restored with
     * instance state.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;

    /**
     * These fields feed the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog
     * copies them into trackInfoView, and onSaveInstanceState stores all of them, so the dialog
     * text and its scroll offset survive a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Local broadcasts only. The three receivers are registered in onStart and unregistered in
     * onStop through this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. In that
     * case the playlist comes from the playlist manager service and is saved in onStop; otherwise
     * it is built synchronously from resources in onCreate. It is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * audioConnection and setupPlaylistAdapter first sees both a playlist and a service plays
     * track 0 (under the stopped-or-other-playlist rule) and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The running metadata fetch started by onPrepareDialog for dialog 3. The progress dialog's
     * cancel listener and onDestroy cancel it; showTrackInfo clears the reference.
     */
    TrackInfoTask infoTask;

    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so no cache pass outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when that item was removed.
     * showRefreshAction and hideRefreshAction expand and collapse its action view as a progress
     * indicator and do nothing while it is null.
     */
    private MenuItem refreshMenuItem;
    private CacheConnectionTask pendingLoader;

    /**
     * refreshPending records that the progress indicator was requested before the menu existed, so
     * onCreateOptionsMenu can show it later. refreshNeeded decides whether the refresh item stays
     * in the menu at all. Both are saved in instance state.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;

    /**
     * Set when the info dialog is shown and cleared by its OK button or cancel. It is saved, and
     * when restored as true, onCreate asks for a playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * Found lazily: onCreate and updateControlButtons look each button up only while its field is
     * still null.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity.
     * showTrackInfo and the asset fallback paths use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate. It stays -1 if no default display is returned.
     */
    private int screenRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 when absent. It is consumed once by
     * audioConnection or setupPlaylistAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * textBlinkVisible flips after every toggle, so successive runs alternate the time label
     * between VISIBLE and INVISIBLE. The Paused state starts the blinker; Preparing, Stopped and
     * Playing stop it and force the label visible again.
     */
    private boolean textBlinkVisible = false;
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label may not be found yet, for example before setCurrentTime has looked it up;
            // in that case the run does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reschedules itself one second later only while the service
     * reports it is playing. Once playback stops or pauses, it posts nothing and the loop ends by
     * itself. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // When a seek bar is available, both the bar and the label update and the next run
                // is posted on the bar. onStop removes callbacks from both views, because the loop
                // can sit on either one.
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // ProgressBar.setProgress clamps the -1 to the bar's minimum, so the bar
                        // returns to its start.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                    return;
                }

                // No seek bar: only the time label updates, and the loop reschedules through
                // currentTimeView instead.
                final int pos = audioService.getPosition();

                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunner, 1000);
                }
            }
        }
    };

    /**
     * Request code 50 marks the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present, the stored request resumes
     * through setRingtoneWithPermission, which still has to check storage permission. If not, the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // If request was to set system settings permission, then check for it
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super is called for every request code, including 50, so base-class handling is not
        // skipped.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134921_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the result is true. From M
     * on, it is whatever Settings.System.canWrite reports for this activity.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Radio134921.this);
        }
        return result;
    }

    /**
     * Second stage of setting a sound, reached once write-settings access exists. It stores the
     * request first, so the rationale dialog and onRequestPermissionsResult can finish it. Without
     * storage permission it requests it, through a rationale dialog when Android says one should
     * be shown, and returns with the pending fields still set. With permission it maps code 3 to
     * alarm, 2 to notification and 1 to ringtone, then clears the pending fields. Any other code
     * does nothing.
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck =
            android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The positive button requests the permission under the stored code. The negative
                // button, any other button and a cancel all drop the pending request, so no later
                // result can act on a stale index.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio134921.this,
                                        new String[]
                                            {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                // The ringtone code doubles as the permission request code, so
                // onRequestPermissionsResult can pick the sound type from it.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            // Returning here skips the reset below. pendingTrackIndex must stay set until
            // onRequestPermissionsResult uses it and clears it.
            return;
        } else {
            switch (requestCode) {
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
        }
        // Reached only after a direct setRingtone call, so nothing is left waiting.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators. Play, pause and stop go to
     * the bound service and are ignored before it binds. Previous and next go to the service only
     * when it is playing this playlist; otherwise they move this playlist's own current index and
     * redraw the list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the TRACK_INDEX
                    // extra refers to this list. Index 0 is sent when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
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
                // isPlayingPlaylist also ensures audioService is non-null, so the unguarded
                // getPreviousAction call is reached only with a bound service.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Every row is redrawn, so the old and new current rows both change their
                        // highlight.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other value becomes SEQUENTIAL. The
                // toast text names the new state. The playlist's own mode is read first, and
                // currentShuffleMode is the fallback when no playlist exists.
                if ((playlist != null ? playlist.shuffleMode : currentShuffleMode()) == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist
                // or a null mode counts as OFF, so the first tap in that case turns on
                // single-track repeat.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and save it under the shared JSON file name. The expander's result is stored as the
     * manager's current playlist before the intent is sent. PlaylistManagerReceiver later hides
     * the progress indicator shown here on PLAYLIST_EXPANDED, or on an ERROR broadcast whose
     * status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio134921_PlaylistManager.class);

        final PlaylistExpander expander = new PlaylistExpander(this);
        // Same folder, shuffle source and repeat OFF as the fixed playlist built in onCreate, so
        // expanded and fixed playlists carry matching settings and id.
        expander.folder = "Radio134921/radio_playlist_33";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        // The class name becomes the playlist id. It is also what the PLAY intent built for
        // cache-triggered playback sends as PLAYLIST_ID.
        expander.id = this.getClass().getName();
        Radio134921_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio134921_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio134921_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio134921_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio134921_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134921_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // If the menu is not created yet, this only sets refreshPending, and onCreateOptionsMenu
        // shows the indicator later.
        showRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indices are ignored. Any other index sets the current index and plays through
     * playTrack, which does nothing until an adapter and a bound service both exist.
     */
    @Override
    public void onTrackClick(final int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, and
     * onContextItemSelected reads both back. Track info (group 6) is offered only when the item
     * exists. The ringtone entry also requires a phone-capable device. Nothing is added for a
     * missing playlist or an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(6,
                    trackIndex, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1,
                    trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                    trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,
                    trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,
                    trackIndex, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Lowercases the fixed word and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets up the screen in a fixed order: controls and list views first, then saved state, then
     * the playlist source, then volume, ads and colors. The playlist comes from one of three
     * paths: the manager service loads an expandable list, a fixed list is built synchronously
     * from resources, or, while the manager is already loading, nothing new is started and
     * PlaylistManagerReceiver delivers the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134921_activity_title);

        // Inflates radio_controls in place of the music_controls stub. -1 is View.NO_ID, so the
        // inflated root keeps the id declared in its own layout. The stub is hidden only if
        // inflation returns null.
        final ViewStub controlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is null and is wired to onClick. A button
        // missing from the layout is skipped.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change the view's
        // own size, so notifyDataSetChanged does not force the parent to lay out again.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAccentColor(this);
        }

        // If saved instance, then retrieve saved instance state
        boolean showingInfo = false;
        // Restores the dialog, title and refresh state. A saved pendingItem forces showingInfo, so
        // the load request below uses a maximum age of 0 while an info fetch is outstanding.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys must match those written in onSaveInstanceState, including the literal
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is re-applied only when one was saved; setTrackTitle looks up the title
            // view itself.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for intent to start playback
        final Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh start. A recreated activity (non-null state) or one opened
        // from a notification must not restart playback.
        autoPlayPending = savedInstanceState == null
            && (!fromNotification);

        // The manager is idle, so this activity decides the source. An expandable list is
        // requested from the manager and will arrive by broadcast; a fixed list is built right
        // here.
        if (!Radio134921_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio134921_track_types,
                    R.array.Radio134921_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is passed as MAX_AGE_MILLISECS
                // with the LOAD request and drops to 0 while track info is showing or pending.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || showingInfo) {
                    maxAgeMillis = 0;
                }
                final Intent expandIntent = new Intent("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.action.LOAD", null,
                    this, Radio134921_PlaylistManager.class);
                expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134921_playlist.json");
                expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(expandIntent);
            } else {
                PlaylistExpander playlistExpander =
                    new PlaylistExpander(this);
                playlistExpander.folder =
                    "Radio134921/radio_playlist_33";
                playlistExpander =
                    playlistExpander.fromResources(this,
                        R.array.Radio134921_track_files,
                        R.array.Radio134921_track_titles,
                        R.array.Radio134921_track_descriptions,
                        R.array.Radio134921_track_types);
                playlistExpander.source =
                    PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode =
                    currentShuffleMode();
                playlistExpander.repeatMode =
                    RepeatMode.OFF;
                playlistExpander.id =
                    Radio134921.this.getClass().getName();
                playlist = playlistExpander.build();
                setupPlaylistAdapter();
            }
        } else {
            // Load already in progress: expandability is recomputed only on a fresh start, because
            // a recreated activity has already restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio134921_track_types,
                        R.array.Radio134921_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Expansion in progress: the menu does not exist yet, so this only sets refreshPending
            // for onCreateOptionsMenu.
            if (Radio134921_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ad loading goes through AdManager into contentAdLayout; onDelayedAdLoad repeats the same
        // call later.
        AdManager.loadAd(Radio134921.this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is recorded only when a default display is returned.
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            screenRotation = disp.getRotation();
        }

        // Get the toolbar theme color and apply it
        applyToolbarTheme(-1);
    }

    /**
     * Id 2 builds the track info dialog around a freshly inflated view kept in trackInfoView,
     * which onPrepareDialog fills each time the dialog is shown; both OK and cancel clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog. Any other id goes to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets pendingItem.
                // removeDialog discards the cached dialog, so the next showDialog(3) runs
                // onCreateDialog again.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Inflates the options menu, then decides on the share and refresh items. The refresh item is
     * kept only when refreshNeeded is set, and a progress indicator requested earlier
     * (refreshPending) is shown now. Removing the item leaves refreshMenuItem null, which turns
     * the show and hide helpers into no-ops.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu,
            menu);

        // When sharing is enabled, the share item is always shown on the bar with its own icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,
            menu, false);
    }

    /**
     * Reloads the ad into the same content layout used in onCreate after the base class handles
     * the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(Radio134921.this, adLayout);
    }

    /**
     * Cancels any metadata fetch and drops pendingItem and the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for the items handled here. The shuffle items leave handled false and so also
     * reach super. The repeat items reach super when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding, because setupPlaylistAdapter
                // scrolls back to the saved row when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.share: {
                // Builds the share text. When the service has a loaded track, it uses the
                // service's now-playing text, unless that text is empty or the no_track
                // placeholder, and adds the URI of a remote item. Otherwise it formats this
                // playlist's current item. For example, now-playing "Song A" on remote URI u gives
                // listening_to("Song A") + " " + u.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText =
                            getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        if ((curItem.isRemote())) {
                            // A space separates title and URI only when there is already text.
                            // With no usable title, the URI appears alone.
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += curItem.uri;
                        }
                    }
                } else {
                    // Check for current playlist and whether a track is specified
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                // Last resort: "listening to" followed by the app name resolved for themeId.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                        getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // Always shows the no_current_track toast and does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // Stop from the menu uses the same service stop action as the control bar, and counts
            // as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback index on every pause, so a return or a rebuilt adapter
     * can restore them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the storage prompts from setRingtoneWithPermission. A grant
     * applies the matching sound type to the stored pendingTrackIndex. A denial, or an empty
     * result array from an interrupted prompt, does nothing. The pending fields are cleared
     * afterwards for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads refresh on restart only for the expandable-playlist case.
     */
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
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing and its scroll view exists. Otherwise TrackInfoScrollY is not
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call superclass so Activity can save its fragments state.
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set; onCreate reads a missing key as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if needed. The bind is skipped when
     * already bound or when a bind is still in flight. Each receiver is registered only while its
     * field is null; onStop unregisters it and nulls the field, so repeated start and stop cycles
     * do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(Radio134921.this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // Create service if not bound already
            Intent startIntent =
                new Intent("com.mivorio.dev516441.app520548.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Register for broadcasts from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register for broadcasts from the PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter mgrFilter =
                new IntentFilter("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mgrFilter.addAction("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mgrFilter.addAction("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mgrFilter.addAction("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mgrFilter.addAction("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.ERROR");
            mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, mgrFilter);
            }
        }

        // Refreshes the controls when the service is still bound from before; right after a new
        // bind this does nothing, and onServiceConnected calls it again.
        updatePlaybackState();
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless a save is already
     * running, cancels the cache pass, unbinds the service, unregisters the three receivers and
     * stops the progress loop. titleView and seekBar are nulled, so they are looked up again after
     * a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Publishes the playlist to the manager and starts a SAVE only if the manager is not
        // already saving.
        if (playlistExpandable && (!Radio134921_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Resetting serviceStartRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister for broadcasts from the AudioService
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for broadcasts from the SetRingtoneService
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister for broadcasts from the PlaylistManager
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressRunner can be posted on either view, so callbacks are removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunner);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunner);
        }

        titleView = null;

        seekBar = null;

        // Collapses the refresh indicator and clears refreshPending, so a stopped screen does not
        // show a spinner on return.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background alone. The primary color is still passed on,
     * and a primary color of -1 makes applyToolbarTheme read the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls and reconciles
     * playlists. An empty service playlist is given this one. A matching one replaces the local
     * copy, so both share the service's instance, index and state. A different one is left alone.
     * A pending auto-play then starts only if the service is stopped, or is paused on another
     * playlist, so an ongoing session on this list is not restarted.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            final AudioService newService =
                (AudioService) serviceBinder.serviceRef.get();
            audioService = newService;
            serviceBound = true;

            updatePlaybackState();

            // When the service is already paused on this playlist at bind time, the time label
            // starts blinking, as it would after a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()
                && audioService.getState() ==
                PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }
            if (playlist != null
                && audioService != null) {
                final Playlist newPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist: the service takes this one with auto-start
                // turned off and playerType 3, but nothing plays yet.
                if (newPlaylist == null
                    || newPlaylist.size() == 0) {
                    // No current playlist, so save the current one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // Adopting the service's instance means later index changes, from this screen
                    // or the service, are visible to both. The adapter is pointed at the same
                    // object.
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Update playlist
                        final PlaylistAdapter adapter =
                            (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // Example: with autoPlayTrack 4 and the service stopped, track 4 plays. If the
                // service is paused on this very playlist, nothing plays, but the request is still
                // consumed.
                final boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                        || (audioService.isPaused()
                        && (!playingPlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()
                        || (audioService.isPaused()
                        && (!playingPlaylist))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, sets audio_cache.dat as its current file, and calls
     * mergeAndDelete with this screen's own cache file name. On disconnect it clears the bound
     * flag and pendingLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            final AudioCacheService newService =
                (AudioCacheService) serviceBinder.serviceRef.get();
            audioCacheService = newService;
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio134921_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Background pass over the playlist. It reconciles each tracked cache record with the file on
     * disk and with what the service is playing, and returns whether any record changed.
     * onPostExecute then redraws the rows. It reads the activity's fields through activity, which
     * must be set before execute; with no playlist or no cache service it changes nothing.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean> {
        Radio134921 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            boolean changed = false;
            if (activity.playlist != null
                && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a setting change takes effect on the
                // next pass.
                final boolean canCache = CacheSettings.isCacheEnabled();
                final boolean canQueue = CacheSettings.isAutoDownloadEnabled();

                // Get current item from player
                if (activity.audioService != null) {
                    // When the service is on another playlist, current is the empty item.
                    // isCurrent is only acted on together with playingPlaylist below.
                    final AudioItem current;
                    // Check if current item is part of this playlist
                    final boolean playingPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    if (playingPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    // Check the cache state of each item in the playlist
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        // Checked before each item, so cancel(true) from onStop ends the scan
                        // early and returns whatever changed so far.
                        if (isCancelled()) {
                            return changed;
                        }

                        final AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrent =
                            item.isSameAs(current);

                        if (activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem =
                                activity.audioCacheService.getItem(uri);
                            boolean validCacheFile = false;
                            // A record flagged as cached stays valid only if caching is enabled,
                            // the file name is non-empty and that file exists; otherwise the flag
                            // is cleared. A record in DOWNLOADED state without the flag gains the
                            // flag when its file exists and is reset to NONE when it does not.
                            if (cacheItem.cached) {
                                // Check if cached file exists
                                validCacheFile = (canCache
                                    && activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && (new File(activity.audioCacheService.getFilePath(
                                    cacheItem.fileName))).exists());
                                if (!validCacheFile) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state
                                    == CacheState.DOWNLOADED) {
                                    // Check if cached file exists
                                    validCacheFile = (canCache
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getFilePath(
                                        cacheItem.fileName))).exists());
                                    // If the file no longer exists then mark the item not cached
                                    if (validCacheFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                            CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // QUEUED records are queued again when auto-download is on and the
                            // item is a downloadable, non-live file. PLAYING or STREAMING records
                            // for anything other than the track being played from this list are
                            // set to STOPPED.
                            final CacheState cacheState = cacheItem.state;
                            if (canQueue
                                && (cacheState == CacheState.QUEUED)) {
                                if (item.isDownloadable()
                                    && (!item.type.isLiveStream())) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (((cacheState == CacheState.PLAYING)
                                || (cacheState == CacheState.STREAMING))
                                && (!playingPlaylist || !isCurrent)) {
                                // Mark the item as stopped
                                activity.audioCacheService.setItemState(uri,
                                    CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Item is playing, so update accordingly
                        if (playingPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService
                                    .isStreaming()) {
                                    activity.audioCacheService.setItemState(uri,
                                        CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri,
                                        CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService
                                .isPaused()) {
                                activity.audioCacheService.setItemState(uri,
                                    CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Check the cache state of each item in the playlist
                    final int itemCount = activity.playlist.size();
                    // Without a player only the file checks run. Untracked items, valid cached
                    // records, and records that are neither cached nor DOWNLOADED are skipped.
                    // Every record that reaches the end of the loop counts as a change.
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            return changed;
                        }

                        final AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (!activity.audioCacheService.isTracked(uri)) {
                            // Skip the file if it is not in cache already
                            continue;
                        }

                        // Get item from cache
                        final CacheItem cacheItem =
                            activity.audioCacheService.getItem(uri);
                        boolean validCacheFile = false;
                        if (cacheItem.cached) {
                            validCacheFile = (canCache
                                && activity.audioCacheService != null
                                && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0
                                && (new File(activity.audioCacheService.getFilePath(
                                cacheItem.fileName))).exists());

                            if (!validCacheFile) {
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                continue;
                            }
                        } else {
                            if (cacheItem.state
                                != CacheState.DOWNLOADED) {
                                continue;
                            }
                            validCacheFile = (canCache
                                && activity.audioCacheService != null
                                && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0
                                && (new File(activity.audioCacheService.getFilePath(
                                cacheItem.fileName))).exists());
                            if (validCacheFile) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                // If the file no longer exists then mark the item not cached
                                activity.audioCacheService.setItemState(uri,
                                    CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled pass's result is discarded, so the list is not redrawn.
            if (isCancelled()) {
                return;
            }
            if (changed) {
                // Update the adapter with the cache state changes
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * sets the title, buttons, time label and blink according to the state name, then redraws the
     * rows. POSITION_CHANGED moves the seek bar and the time. NOW_PLAYING_TEXT_CHANGED replaces
     * the title. ERROR shows the message as the title.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Check if we are handling the current playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                    intent.getStringExtra(
                        "com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev516441.app520548.extra.PLAYER_TYPE",
                    0);

                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name, so every STATE_CHANGED sender must
                // include a valid PlaybackState name.
                switch (PlaybackState.valueOf(stateString)) {
                    // Preparing resets the bar and time to zero, shows the new title and pause
                    // button, and stops any blink left from a pause.
                    case Preparing: {
                        if (audioService != null) {
                            final String songTitle = audioService.getNowPlayingText();
                            setTrackTitle(songTitle);
                        }
                        updateControlButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped: {
                        // Stopped looks the seek bar up again, because onStop nulls the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControlButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null
                            && (!statusText.equals(
                            getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        // Playing calls updatePlaybackState, which restarts the one-second
                        // progress loop and refreshes the title if needed.
                        updatePlaybackState();

                        updateControlButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change, so each row can reflect the new
                // state.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = "";

                songTitle = intent.getStringExtra(
                    "com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the current title is not the placeholder, so a stopped
                // player keeps an empty title.
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && (audioService.getState() ==
                        PlaybackState.Stopped)
                        && (statusText
                        != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                        songTitle = "";
                    }
                }
                setTrackTitle(songTitle);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                final String errorText =
                    intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the
     * current shuffle mode, hand it to the service through syncServicePlaylist, and rebind the
     * adapter. LOADED also saves the playlist and refreshes the controls; EXPANDED hides the
     * progress indicator. NOT_LOADED starts an expansion instead. ERROR hides the indicator only
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                boolean wasPlayingPlaylist = false;
                // Computed before the playlist is replaced: true when the service has no playlist,
                // or one matching the old local list. If the service is playing some other list,
                // this is false and the new list is not pushed onto it.
                wasPlayingPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist)));

                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist newPlaylist =
                    Radio134921_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list's stored repeat and shuffle modes are replaced by OFF and
                    // the current shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update playlist adapter and UI
                    setupPlaylistAdapter();
                    // The freshly loaded list is written straight back through the manager under
                    // the same file name.
                    savePlaylist();

                    // Synchronize playback state
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();

                    // If the service was left paused on this playlist, the time label blinks, as
                    // after a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() ==
                        PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // With no saved playlist available, a full expansion from the resource arrays is
                // started, and its result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean wasPlayingPlaylist = false;
                wasPlayingPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist()
                    .matches(playlist)));

                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist newPlaylist =
                    Radio134921_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update playlist adapter and UI
                    setupPlaylistAdapter();

                    // Synchronize playback state
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                final String statusStr = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    // Hands the new playlist to the service, keeping the service's current track if it is in the new playlist
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service holds a different instance that matches the new list, the new list's
        // current index comes from the service. Both callers have already set the playlist field
        // to newPlaylist. If the service index still points at the playing item, that index is
        // kept; otherwise the playing item is looked up in the new list, first by indexOf and then
        // by URI. Example: service index 5 no longer holds the playing track, which now sits at 7,
        // so the new index is 7. A non-matching service playlist makes the method return without
        // handing anything over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int curTrack = servicePlaylist.getCurrentIndex();
                    if (curTrack == -1
                        || (!AudioItem.areSame(servicePlaylist.getItem(curTrack),
                        audioService.getCurrentItem()))) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            curTrack = newPlaylist.indexOf(current);
                            if (curTrack == -1) {
                                curTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }
                    // A lookup miss (-1) leaves the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(curTrack)) {
                        newPlaylist.setCurrentIndex(curTrack);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or the lists matched.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Gives the shuffle mode used for newly built or loaded playlists, and the toggle's starting
     * point when there is no playlist.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex" by saveListPosition, or to the top (0) when
     * nothing is saved. It runs each time setupPlaylistAdapter installs a playlist.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * private preferences. It also stores the playlist's playback state name and current index.
     * commit writes synchronously, so the values are saved before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Fall back to the top of the list if no item is completely visible
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    // Get the current playlist state
                    if (playlist != null) {
                        // name() requires playbackState to be non-null for any playlist present
                        // here.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog work to handler. It removes the
     * progress dialog, fills the trackInfo fields from the item and any stream metadata, and shows
     * dialog 2, which onPrepareDialog populates.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackData) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty metadata is matched by reference to TrackMetadata.empty(). With
                    // real metadata, a reported song title goes two line separators below the item
                    // title (item "Jazz FM" with song "Blue" becomes "Jazz FM", a blank line, then
                    // "Blue"). The statistics block lists status, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (trackData != null && trackData != TrackMetadata.empty()) {
                        final String br = System.getProperty("line.separator");
                        trackInfoTitle = trackData.getSongTitle().length() > 0 ?
                            item.title + br + br + trackData.getSongTitle() :
                            item.title;
                        trackInfoShoutcast = getString(trackData.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                            + br + getString(
                            R.string.metadata_current_listeners, trackData.currentListeners,
                            trackData.uniqueListeners)
                            + br + getString(R.string.metadata_peak_listeners,
                            trackData.peakListeners)
                            + br + getString(R.string.metadata_max_listeners,
                            trackData.maxListeners)
                            + br + getString(R.string.metadata_bitrate,
                            trackData.bitrate);
                    } else {
                        // Without metadata only the title and description are shown, and the
                        // statistics section is hidden by onPrepareDialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so those sections never show in
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Publishes the playlist as the manager's current playlist, then sends SAVE with the same file
     * name that onCreate loads from and expandPlaylist writes to.
     */
    private void savePlaylist() {
        // Save the playlist
        final Intent saveIntent =
            new Intent("com.mivorio.dev516441.app520548.Radio134921.PlaylistManager.action.SAVE", null, this,
                Radio134921_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134921_playlist.json");
        Radio134921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when a service and a playlist both exist and the service's playlist matches this
     * one. It gates service-driven navigation, the control buttons and every AudioServiceReceiver
     * broadcast.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE marks a device
     * without phone support.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is set only while
     * titleView is unresolved, and playTrack and onStop null it to force a refresh. The position,
     * or 0:00, is shown, the one-second loop restarts if playing, and play and pause are swapped
     * to match.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingPlaylist()) {
            // Update playback time and track title
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()
                    && currentTimeView != null) {
                    // Removing first means repeated calls keep a single loop instead of stacking
                    // several one-second runners.
                    currentTimeView.removeCallbacks(progressRunner);
                    currentTimeView.postDelayed(progressRunner, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row. It also runs any pending auto-play under the same rules as audioConnection,
     * since whichever of the playlist or the service arrives second has to trigger it.
     */
    private void setupPlaylistAdapter() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio134921));
        } else {
            final PlaylistAdapter listAdapter =
                (PlaylistAdapter) playlistView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Check if we need to auto play track from this playlist
        if (playlist != null && audioService != null) {
            // Example: a launch extra of track 2 with a stopped service plays track 2 and resets
            // autoPlayTrack to -1, so a later reload does not play it again.
            if (autoPlayTrack >= 0) {
                final boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && (!playingPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused()
                    && (!playingPlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the URI for remote
     * items, and uses the bare URI when the title is empty. The result is always passed through
     * listening_to. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; if the item is remote, " " and its URI follow.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null
                && (itemTitle.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one detail exists, and commas appear
                // only between the parts present.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += itemTitle + " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText += itemTitle;
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                final String link = item.uri;
                if (link != null && link.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * The pause button shows instead of play only when playing is true and the service is on this
     * playlist. The stop button is never changed here.
     */
    private void updateControlButtons(final boolean playing) {
        final boolean isPlaying =
            playing && isPlayingPlaylist();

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
     * True for a non-null link that differs from lastBadHtml. A null link gives false, so a live
     * stream with a null URI shows info without starting a fetch.
     */
    private boolean isNewHtml(final String link) {
        boolean result = false;

        if (link != null) {
            if (!link.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object. Saves its name under PLAYLIST_MODE in the shared preferences from
     * getActivityPreferences. Shows a toast only for a non-empty message; the menu items pass null
     * to stay silent.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, final String menuMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                    shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Show message if specified
        if (menuMessage != null && menuMessage.length() > 0) {
            showToast(menuMessage);
        }
    }

    /**
     * Like setShuffleMode, except the service is told through setRepeatMode, and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, final String menuMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Show message if specified
        if (menuMessage != null && menuMessage.length() > 0) {
            showToast(menuMessage);
        }
    }

    /**
     * Reuses one Toast created on first use, so a new message replaces the visible one. Null or
     * empty text shows nothing.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use; until the layout provides it, calls do nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A color of -1 means: read the text color of the theme named by the toolbar_theme attribute.
     * A theme id of 0 (attribute not set) keeps the previous primary color. The secondary color
     * follows the primary unless a toolbar theme derives another one. Play, pause and stop icons
     * are tinted with SRC_IN, so only their shapes take the primary color; the title and time text
     * use it as well.
     */
    private void applyToolbarTheme(int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = toolbarThemeColor;
            }
        } else {
            primaryColor = toolbarThemeColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId =
            ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarThemeId),
                primaryColor);
        }

        final ImageView playView =
            (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView =
            (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the titleView and currentTimeView fields, so the fields are not set
        // here.
        final TextView titleView =
            (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentTimeView =
            (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView stopView =
            (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for TYPE_RINGTONE, that the device supports telephony.
     * Each failed check shows a toast and stops. The work itself goes to SetRingtoneService with
     * the item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackIndex, int toWhat) {
        // Check if external storage is available
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(
                        trackIndex);
                }
                if (selectedItem != null) {
                    // Check if it is a live stream
                    if ((selectedItem.type.isLiveStream())) {
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(toWhat)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        final boolean noTelephony = !hasTelephony();
                        // Check to see if they are trying to set a ringtone on a
                        // WiFi only device
                        if (noTelephony
                            && toWhat ==
                            RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent =
                                new Intent(Radio134921.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE",
                                toWhat);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage available, so toast a message and do nothing more
            Toast.makeText(this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(toWhat)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. setRingtone only passes the three types the permission paths produce.
     */
    private String getRingtoneTypeName(final int ringToneType) {
        int stringId = 0;
        switch (ringToneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                    + ringToneType);
        }
        return getString(stringId);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or unmounted storage blocks setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * statusText is recorded even when the title view is missing, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * view and hides the heading, divider and text of every empty field. For id 3 it starts the
     * fetch for pendingItem: live streams use MetadataTask unless isNewHtml says to skip, asset
     * items are opened through AssetManager.openFd, and all others use StreamInfoTask. Each task
     * reports to a listener built from this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Update track info
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        final String text = (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }
                    final View artistHeaderView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeaderView =
                        trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeaderView =
                        trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeaderView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeaderView =
                        trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after the new description has
                            // been laid out, restoring the offset saved in instance state.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View
                                .GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View
                                .GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View
                                .GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingItem != null) {
                    if ((pendingItem.type.isLiveStream())) {
                        // A stream whose URI equals lastBadHtml gets the info dialog at once with
                        // the empty metadata, and no network fetch.
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            final Radio134921MetadataListener listener =
                                new Radio134921MetadataListener(this, item);
                            // Get shoutcast data
                            final MetadataTask streamInfoTask =
                                new MetadataTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        final Radio134921TrackInfoListener listener =
                            new Radio134921TrackInfoListener(this, item);

                        // Get asset track info task
                        if (item.isAsset()) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            infoTask = assetTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String uri = item.uri;
                                // The asset path is prefixed with the playlist folder when one is
                                // set. Example: folder "Radio134921/radio_playlist_33" and URI
                                // "a.mp3" give "Radio134921/radio_playlist_33/a.mp3".
                                final String curAssetFolder = playlist != null ? playlist.folder : null;
                                if (curAssetFolder != null
                                    && !"".equals(curAssetFolder)) {
                                    uri = curAssetFolder + "/" + uri;
                                }
                                afd = getAssets().openFd(uri);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio134921TrackInfoWithoutTags(this, item));
                                }
                                return;
                            }
                        } else {
                            final StreamInfoTask urlTask = new StreamInfoTask(listener);
                            infoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example when the progress dialog is shown again
                    // with nothing to fetch, a failure runnable is posted.
                    if (handler != null) {
                        handler.post(new Radio134921TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * Marks that a retained instance is being handed over; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set flag to note that retained instance is being destroyed
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A fixed preference name, so shuffle and repeat modes saved here are shared with any screen
     * that opens the same name.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity",
            Context.MODE_PRIVATE);
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu item does not
     * exist yet, refreshPending becomes true so onCreateOptionsMenu can show the indicator later;
     * otherwise it is false.
     */
    private void showRefreshAction() {
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            showProgress = false;
        }
        refreshPending = (!showProgress);
    }

    /**
     * Collapses the indicator when the item exists, and always clears refreshPending.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateTrackContextMenu. Every known group returns true, even when its guard prevents any
     * action. Unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            final int groupId = item.getGroupId();

            switch (groupId) {
                // Setting a sound needs write-settings access first (API 23 and up), then storage
                // permission. Without write-settings access the user is sent to the system screen,
                // and onActivityResult resumes the request.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1,
                                itemIndex);
                        } else {
                            requestWriteSettingsPermission(1,
                                itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2,
                                itemIndex);
                        } else {
                            requestWriteSettingsPermission(2,
                                itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3,
                                itemIndex);
                        } else {
                            requestWriteSettingsPermission(3,
                                itemIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares one row's formatted title rather than the service's now-playing text;
                    // a missing item or playlist shows a toast instead.
                    if (shareAllowed) {
                        Intent intent = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String nowPlayingText =
                                    buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Storing pendingItem before showDialog(3) is required, because onPrepareDialog
                // reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = null;
                        trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Queues a download of a downloadable, non-live item: directly through the bound
                // cache service, or otherwise with a DOWNLOAD intent whose AUTOPLAY extra is
                // false.
                case 12:
                    // Cache the item if it is downloadable
                    if (playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI",
                                    audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download works only through a bound cache service; without one
                // nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row the same way a row tap does.
                case 14:
                case 15:
                    playTrack(itemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Downloads the item and gives the cache service a PendingIntent that starts
                // AudioService with PLAY for this index, the playlist id, the manager prefix and
                // the title. A nested PendingIntent loads the playlist file. Each PendingIntent
                // gets its own request code from RequestCodes.next(), so the system keeps them as
                // separate intents instead of merging them.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()
                                && (!audioItem.type.isLiveStream())) {
                                final int requestId = RequestCodes.next();
                                final Playlist playingPlaylist = playlist;
                                final String itemTitle = audioItem.title;
                                final Intent playIntent =
                                    new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
                                        null, Radio134921.this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                                if (playingPlaylist != null) {
                                    playIntent.putExtra(
                                        "com.mivorio.dev516441.app520548.extra.PLAYLIST_ID",
                                        playingPlaylist.id);
                                }
                                playIntent.putExtra(
                                    "com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio134921_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", itemTitle);
                                }
                                // Add intent for loading the playlist
                                Intent loadInt =
                                    Radio134921_PlaylistManager.createLoadIntent(
                                        Radio134921.this,
                                        "Radio134921_playlist.json");
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio134921.this,
                                        RequestCodes.next(),
                                        loadInt, 0));
                                // Flags 0 create a new PendingIntent or reuse an existing one with
                                // the same request code and equal intent, without replacing its
                                // extras.
                                final PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                        Radio134921.this,
                                        requestId,
                                        playIntent,
                                        0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false,
                                            true, pendingIntent);
                                    } else {
                                        Intent cacheIntent =
                                            new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI",
                                            audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Radio134921.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
                // Pauses only when this row is the current track of the playlist the service is
                // playing; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist =
                            playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                        }
                    }
                    break;
                // Stops only when this row is the current track of the playlist the service is
                // playing.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist =
                            playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets a saved position. For the track currently in the service, it resets the
                // service position and, if bound, the cache progress. For any other row, it resets
                // only the cache progress, which requires a bound cache service. The rows are
                // redrawn only when something was reset.
                case 18:
                    boolean removed = false;
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist =
                            playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            removed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                removed = true;
                            }
                        }
                        if (removed) {
                            final RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cached file: directly when the cache service is bound,
                // otherwise through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                    new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI",
                                    audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request, explains why access is needed, and on OK opens the system write-settings
     * screen for this package with request code 50, where onActivityResult picks it up. The
     * negative button and cancel both clear the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                            Radio134921.this.startActivityForResult(settingsIntent,
                                50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both buttons, so callers must switch on which to tell OK from Cancel.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the local current index, then finds the item through the adapter, so nothing plays
     * before an adapter exists. It hands the playlist to the service and sends PLAY with the
     * index. titleView is nulled so updatePlaybackState reads the new now-playing title. If no
     * bind exists, one is started and onServiceConnected refreshes the controls.
     */
    private void playTrack(final int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        // Get the AudioItem for the selected index
        final PlaylistAdapter adapter =
            (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(itemIndex);
        }
        if (audioItem != null && audioService != null) {
            // Call the AudioService to start playing the specified item
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent =
                new Intent(audioService.getPlayAction(),
                    null, Radio134921.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            titleView = null;

            // Binding with the play intent also covers the case where the service reference
            // survived an unbind while serviceBound is false.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

}
