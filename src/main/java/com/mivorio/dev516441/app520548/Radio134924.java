/*
 * Drives a playlist screen for audio tracks: it shows a RecyclerView of playlist items, binds to
 * AudioService for playback, and talks to AudioCacheService, SetRingtoneService and
 * Radio134924_PlaylistManager through intents and local broadcasts. The playlist comes from one of
 * two places. If the resource arrays mark it as expandable, the playlist manager service loads it
 * or expands it and replies with broadcasts; otherwise onCreate builds it directly from those
 * arrays. Whenever the service connects or a playlist arrives, the activity's playlist and the
 * service's playlist are reconciled, and any pending auto-play is carried out. onStart binds the
 * service and registers receivers, and onStop undoes both. Track-info dialogs run through
 * showDialog, onPrepareDialog and background tasks that post their results back through the
 * handler.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as both adapter callbacks, which is
 * why the PlaylistAdapter constructor receives this three times. In each context menu entry, the
 * group id carries the action and the item id carries the adapter index.
 */
public class Radio134924 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * -1 is a sentinel for "not yet resolved". onCreate replaces it with AppInfo.getAccentColor,
     * and the share fallback passes it to AppInfo.getAppName.
     */
    int iconColor = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState saves it and onCreate restores it, and the receivers compare it to the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * Null until playbackConnection connects and cleared again in onDestroy. onServiceDisconnected
     * leaves it set and only drops serviceBound, so most callers test this field for null instead
     * of the flag.
     */
    private AudioService audioService;
    /**
     * When this is null, the download, queue and delete actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the permission
     * dialogs and the system settings screen, because those answers arrive in separate callbacks.
     * -1 means nothing is pending. Codes 1, 2 and 3 stand for ringtone, notification sound and
     * alarm sound.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Cancelled with interruption and dropped in onStop so that a pass over the cache cannot
     * outlive the visible screen.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheConnectionTask loadingTask;
    private Toast toast = null;
    /**
     * Starting colour only. applyThemeColor overwrites it from the toolbar theme or from the
     * colour it is given, and the play, pause, stop, title and time views are tinted with the
     * result.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarColor;
    private int themeAccentColor = 0xdfffffff;
    /**
     * serviceBound is set once the connection is up. serviceBinding is set as soon as a bind is
     * requested, so onStart does not bind twice while one is in flight. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped by each tick of textBlinker. The time view becomes visible when this is true and
     * invisible otherwise.
     */
    private boolean textVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread. Runnables posted here, such as the track-info results, can therefore touch dialogs
     * and views.
     */
    private final Handler handler = new Handler();
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Assigned in onCreateOptionsMenu only when needRefresh is true. The spinner helpers expand
     * and collapse its action view, and it is null whenever the refresh entry was removed from the
     * menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a spinner was requested before the options menu existed, so that
     * onCreateOptionsMenu can start it once the item is available. It survives recreation through
     * the saved state.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand. It selects the loading path in onCreate, causes a save in onStop and triggers an ad
     * refresh in onRestart.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;
    /**
     * Both values come from the launch intent. autoPlayTrack names a track, with -1 meaning none.
     * autoPlayPending asks for the first track on a fresh launch that did not come from a
     * notification. Whichever of onServiceConnected and updateAdapter first has both a playlist
     * and the service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Shared by every instance. isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker sThemeHelper = new MivorioActivity.ParentChecker();
    /**
     * Produces "radio_event": "Radio".toLowerCase() gives "radio", and the literal suffix is
     * appended to it.
     */
    private static String getAnalyticsEventName () {
        return "Radio".toLowerCase() + "_" + "event";
    }

    // Fixed switches of this screen; only some of them feed into behaviour.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Its false result is what setAutoStart receives whenever the connection callback hands a
     * playlist to the service.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * On connect, stores the service, refreshes the controls, and then reconciles playlists. If
     * the service already holds a non-empty playlist that matches ours, the activity adopts the
     * service's instance so both sides share one current index and state. If the service holds
     * nothing or an empty list, ours is installed. Pending auto-play runs last, after the service
     * has a playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the app's ServiceBinder. Steps below still test audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // A paused track keeps the time text steady instead of blinking, so the blinker
            // started elsewhere is stopped here.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Switching the field to the service's object makes later matches and
                    // current-index reads in this activity see the service's live state.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Player type 3 is the same value used at every point where this screen
                        // hands a playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAutoStartEnabled());
                        isAutoStartEnabled();
                        PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                // Holds the result of matches, so it is true when both playlists match.
                boolean playlistChanged = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && !match). A stopped
                // service always counts as idle. A paused one counts only when it is paused on a
                // non-matching playlist, so a matching paused track is not restarted.
                boolean idle = audioService.isStopped() || audioService.isPaused() && ! playlistChanged;
                // A specific track from the intent wins over the generic first-track request. Both
                // flags are cleared whether or not playback actually started, so auto-play is
                // tried only once.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it stores the service and prepares its data
     * files; on disconnect it clears the flag and the loading task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set first, and then the file named after this activity is merged
            // into it and deleted. The order decides which file receives the merge.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134924_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadingTask = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Stores the request in the pending fields first, because the permission answer arrives later
     * in onRequestPermissionsResult. Without storage permission, it shows a rationale dialog when
     * the platform asks for one and otherwise requests the permission directly, then returns. With
     * permission, it dispatches on the request code and clears the pending values.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int adapterIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = adapterIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than the parameter. The field was
                                // set from the parameter above, and the answer comes back to
                                // onRequestPermissionsResult under this code.
                                ActivityCompat.requestPermissions(Radio134924.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button abandons the request, so a later
                                // permission answer finds nothing pending.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio134924.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // The pending values stay set on this path so that onRequestPermissionsResult knows
            // which sound type and track to apply once the user answers.
            return;
        }
        switch(requestCode) {
            case 1:
                setRingtone(adapterIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(adapterIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(adapterIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Any code other than 1, 2 or 3 does nothing above but is still cleared here.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks for the system write-settings grant, which must come before the storage check. The OK
     * button opens the system screen with request code 50, and onActivityResult then resumes
     * checkPermissionAndSetRingtone with the pending values if the grant was given.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int adapterIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = adapterIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI makes the settings screen open on this package's own
                        // toggle instead of the full list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Only the exact MEDIA_MOUNTED state counts, so a read-only mount or a removed card makes
     * setRingtone refuse with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh item already exists, its action view is expanded now and nothing is deferred.
     * Otherwise progressWhenReady records the request, and onCreateOptionsMenu starts the spinner
     * when it builds the menu.
     */
    private void startRefreshSpinner() {
        boolean mShowProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            mShowProgress = false;
        }
        progressWhenReady = mShowProgress;
    }

    /**
     * Also clears the deferred request, so a menu built after this call will not start the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Maps one of the three RingtoneManager types to its label for the error toasts. Any other
     * type throws IllegalArgumentException. In this class it is called only from setRingtone,
     * whose callers pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * Runs a chain of checks, each ending in a toast: storage must be mounted, a playlist must
     * exist, the index must be valid, the item must not be a live stream, and a ringtone needs a
     * phone radio. When all pass, it starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int adapterIndex, int type) {
        if (! isExternalStorageMounted())  {
            Toast.makeText(Radio134924.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(Radio134924.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index leaves item null, which leads to the could-not-get-item toast
        // below.
        if (playlist.isValidIndex(adapterIndex)) {
            item = playlist.getItem(adapterIndex);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(Radio134924.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only TYPE_RINGTONE is refused on devices without telephony. Notification and alarm
            // sounds still go ahead.
            if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio134924.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(Radio134924.this, SetRingtoneService.class);
            // AudioItem travels as an intent extra, and it is also stored with putParcelable in
            // onSaveInstanceState.
            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(Radio134924.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch, which would try the playlist and then
     * the service, is not entered, and the method returns SEQUENTIAL. New playlists built in this
     * class take their shuffle mode from here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * Writes the mode into the activity's playlist and into the service's playlist, which can be
     * the same object after the connection adopts it. It then persists the mode under
     * PLAYLIST_MODE in the shared audio preferences. The menu callers pass null as the message and
     * so show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously and returns only after the preference file is
                // updated, so the stored mode is in place before any toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat. The service is told through its setter, the
     * activity's playlist field is set directly, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A seed
     * playlist carrying folder, source, modes and id is left in the manager's static slot before
     * the EXPAND intent is sent, because the manager reads it from there. The reply comes back as
     * PLAYLIST_EXPANDED or ERROR, and the spinner started here is stopped in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134924_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio134924/radio_playlist_35";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The activity class name serves as the playlist id, the same id onCreate gives a playlist
        // it builds directly.
        builder.id = this.getClass().getName();

        Radio134924_PlaylistManager.setLoadedPlaylist(builder.build());

        // Resource array ids are sent rather than the arrays themselves, so the service resolves
        // the files, titles, descriptions and types on its own.
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134924_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134924_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134924_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134924_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134924_playlist.json");
        // Asks the manager to write the expanded result to the JSON file, so the EXPANDED branch
        // of the receiver does not save it again.
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * A preference file shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE. It is
     * separate from getPreferences, which holds this activity's scroll position.
     */
    private SharedPreferences getAudioPreferences () {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Reads the saved first-visible row from this activity's own preferences, using 0 when nothing
     * is stored. updateAdapter calls it after each adapter change.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's playback state and current index
     * when a playlist exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, for example an empty list, and that becomes 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist exists, and the service's playlist matches
     * ours. Receivers and UI updates gate on it so that playback started from another playlist
     * does not drive these controls.
     */
    private boolean isPlaybackActive () {
        if (audioService == null) return false;
        if (playlist == null) return false;
        Playlist serviceList = audioService.getPlaylist();
        return playlist.matches(serviceList);
    }

    /**
     * From API 23 (M) writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite. Older versions are treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Reports a phone radio unless TelephonyManager says PHONE_TYPE_NONE. A missing
     * TelephonyManager is also taken as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Does nothing unless the service's playlist matches ours. With a track loaded, it sets the
     * title only when the title view is not cached yet; playTrack and onStop clear that cache to
     * force a refresh. The time comes from the service position, with -1 shown as 0:00. While
     * playing, it schedules progressUpdater.
     */
    private void updatePlaybackUi() {
        if (audioService == null) return;
        if (! isPlaybackActive()) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTime(TimeFormatter.format(position));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                // The pending tick is removed before a new one is posted, so repeated calls leave
                // a single one-second update loop running instead of several.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Pause is shown only when the service is playing this screen's playlist, and play is shown
     * otherwise. The two buttons are looked up lazily because the control bar comes from a
     * ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Resets the seek bar, if the layout has one, and the time text together, which is what the
     * Stopped state needs.
     */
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
     * Runs only when the time view has already been found. The view is made visible first, so the
     * first blink starts from a shown state.
     */
    private void startBlinker() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker() {
        if (textBlinker != null) {
            textBlinker.stop();
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the service
     * maps the cache file name to a path, and the file must exist there.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Creates the adapter on first use with this screen's row layout, and later only swaps its
     * playlist so the scroll state survives. Scroll is restored after that. If the service is
     * already bound, pending auto-play is handled with the same idle rule as the connection
     * callback; the early return covers the case where nothing is pending.
     */
    private void updateAdapter () {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio134924);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playlistChanged = playlist.matches(currentPlaylist);
                // The condition reads stopped || (paused && !match). A stopped service, or one
                // paused on another playlist, is started on the requested track. A matching paused
                // one is left alone.
                if (audioService.isStopped() || audioService.isPaused() && ! playlistChanged) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback did not start, so this request is tried once. The
                // assignment below also clears autoPlayPending for this branch.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playlistChanged = playlist.matches(currentPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && ! playlistChanged) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
   }


    /**
     * Saving uses the same static slot as loading: the playlist is placed in the manager first,
     * and then the SAVE intent names the JSON file to write it to.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.action.SAVE",
                null, this, Radio134924_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134924_playlist.json");
        Radio134924_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a newly loaded playlist into the service while keeping the service's place in it.
     * If the service holds another playlist that does not match the new one, nothing is installed.
     * If it matches, the current index is carried over, together with the playback state. If the
     * service holds no playlist, the new one is installed directly.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // Compares the service's playlist to the playlist field with equals. The receivers
                // call this after assigning the field, so it is also the new playlist.
                if (! currentPlaylist.equals(playlist)) {
                    if (! currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. For example, if index 4 holds X but the service
                    // plays Y, Y is looked up in the new list instead. If Y sits at index 7 there,
                    // the new current index becomes 7.
                    if (index == -1 || ! AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Falls back to a URI lookup when the item object is not found,
                                // since the reloaded list may hold new item objects for the same
                                // tracks.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, or any other invalid index, leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means "derive from the theme": the text colour of the toolbar theme becomes themeColor,
     * and if that attribute does not resolve, the previous colour stays. The secondary colour is
     * then derived from the same theme. SRC_IN tinting keeps each icon's shape and alpha but
     * replaces its colour.
     */
    private void applyThemeColor (int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        themeAccentColor = this.themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the latest title.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Sets the playlist's current index first, because the service reads the installed playlist.
     * The item comes from the adapter, so recyclerView must exist, and nothing happens unless both
     * the item and the service are present. The service then gets the playlist with auto-start off
     * and a play intent carrying the index.
     */
    private void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next updatePlaybackUi set the now-playing text
            // again for the new track.
            trackTitleView = null;

            // audioService can still be set while serviceBound is false after a disconnect. In
            // that case the service is bound again with the same play intent, and
            // onServiceConnected refreshes the UI.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument. Back or
     * an outside tap goes to cancelListener instead, so callers clear their pending state in both
     * places.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A single Toast is reused, so a rapid run of mode changes replaces the visible message
     * instead of queuing several toasts.
     */
    private void showToast (String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) return;
        toast.setText(message);
        toast.show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134924_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeHelper.isReachable(this, "material");
    }

    /**
     * Ticks once a second while the service is playing and stops rescheduling as soon as it is
     * not. With a seek bar present, the bar and the time move together; otherwise only the time
     * text updates. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // ProgressBar clamps its progress to the range from zero to max, so -1 leaves
                    // the bar at the start.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // This branch is reached only after updatePlaybackUi posted the runnable on
                    // currentTimeView, so the view is set here.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick swaps the time text between visible and INVISIBLE. INVISIBLE keeps its layout
     * space, so the controls next to it do not shift while it blinks.
     */
    private Blinker textBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = ! textVisible;
            }
        }
    });

    /**
     * Handles playback broadcasts only while the service is playing this screen's playlist.
     * STATE_CHANGED switches the buttons, blinker and title. POSITION_CHANGED moves the time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlaybackActive()) return;

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinker();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinker();
                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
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
                // Rows are redrawn on every state change so that per-row play state follows the
                // service.
                RecyclerView.Adapter adapter= recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // 0 is the fallback when the intent has no SEEK_POSITION extra.
                int position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", position);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text received while the
                // service is stopped is blanked, unless the title currently shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (! "com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions. onReceive only compares the
     * action strings and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds one matching the old one, and that is the case in which the
                // new playlist is pushed to the service below. A null service makes it false.
                boolean playlistChanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio134924_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat is reset to OFF, and shuffle comes from getPlaylistMode, whatever the
                    // loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes first so that the carried-over current index is already in
                    // place when the adapter redraws. Saving comes last so the file holds the
                    // adjusted modes.
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (playlistChanged) {
                        // audioService is non-null here because playlistChanged can be true only
                        // when it was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }
                    isAutoStartEnabled();
                }

            } else if ("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the manager is asked to build one from the
                // resource arrays, and the spinner starts.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, minus the save, because the expand request already
                // asked the manager to save. The spinner stops whether or not a playlist came
                // back.
                boolean playlistChanged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio134924_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoStartEnabled();
                }
                stopRefreshSpinner();
            } else if (! "com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
        public void onReceive(android.content.Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * The item id is the adapter index and the group id selects the action. Groups 1 to 4 and 6
     * match the entries added in onCreateTrackContextMenu. An unknown group, or an index of -1,
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int adapterIndex = item.getItemId();
        if (adapterIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;

        switch (item.getGroupId()) {
            case 1:
                // The flag repeats the condition under which the menu entry was added. The system
                // write grant is checked before the storage permission, and each grant can pause
                // the flow until its callback returns.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(1, adapterIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(2, adapterIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(3, adapterIndex);
                    }
                }
                break;
            // Builds a plain-text share from the selected row, falling back to the app name when
            // the description comes back empty. A missing playlist or item produces a toast and no
            // chooser.
            case 4: {
                if (shareEnabled) {
                    Intent i = null;
                    String description = "";
                    if (playlist != null) {
                        audioItem = playlist.getItem(adapterIndex);
                        if (audioItem != null) {
                            description = buildTrackDescription(audioItem);
                            if (description.length() == 0) {
                                String name = AppInfo.getAppName(this, iconColor);
                                description = getString(R.string.listening_to, name);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(Radio134924.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio134924.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    if (audioItem == null) break;
                    // trackInfoItem must be set before showDialog, because onPrepareDialog reads
                    // it to decide which info task to start.
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            // Download-then-play: a play intent for this row is wrapped in a PendingIntent that
            // the cache service fires once the file is ready. The play intent also carries a
            // second PendingIntent that reloads the playlist file, so playback can rebuild the
            // list even if this screen is gone.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    if (audioItem == null) break;
                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntents with the same code and an equal intent are reused by the
                        // system, and then the new extras would not be delivered.
                        int intentCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, Radio134924.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", adapterIndex);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134924_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        Intent loadIntent = Radio134924_PlaylistManager.createLoadIntent(Radio134924.this, "Radio134924_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio134924.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent startPlayback = PendingIntent.getService(Radio134924.this, intentCode, playIntent, 0);
                        if (startPlayback != null) {
                            // Bound: the service is called directly, with autoplay through the
                            // PendingIntent. Unbound: the same request goes in as a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, startPlayback);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", startPlayback);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio134924.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay. Live streams and items that are not downloadable
            // are skipped silently.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    if (audioItem == null) break;
                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    if (audioItem == null) break;
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15: {
                playTrack(adapterIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the chosen row is the current track of the playlist the service
            // is playing. Any other row is ignored.
            case 16: {
                if (audioService == null || playlist == null) break;
                boolean isThisItem = false;
                if (playlist.matches(audioService.getPlaylist())) {
                    isThisItem = playlist.isCurrentIndex(adapterIndex);
                }
                if (isThisItem) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService == null || playlist == null) break;
                boolean isThisItem = false;
                if (playlist.matches(audioService.getPlaylist())) {
                    isThisItem = playlist.isCurrentIndex(adapterIndex);
                }
                if (isThisItem) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Rewinds the current track in the service when this row is it. Either way, the cached
            // progress for the row's URI is set to 0 if the cache service is bound. Rows are
            // redrawn only when something changed.
            case 18: {
                if (audioService == null || playlist == null) break;
                boolean update = false;
                boolean isThisItem = false;
                if (playlist.matches(audioService.getPlaylist())) {
                    isThisItem = playlist.isCurrentIndex(adapterIndex);
                }

                if (isThisItem) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getUri(adapterIndex), 0);
                    update = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(adapterIndex), 0);
                    update = true;
                }
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the row's cached file, through the bound service or through a DELETE intent
            // when it is unbound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(adapterIndex);
                    if (audioItem == null) break;
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Any handled group returns true, even when its guard skipped the action, so the
        // superclass does not see those selections.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position here means the next updateAdapter call can return to the same
        // row.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens with an expandable playlist refresh the ad when they restart.
        if (playlistExpandable)
            AdManager.refresh();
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
        // Marks that this instance is being retained; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track-info dialog state so that onCreate can rebuild it after recreation. The
     * scroll offset is read from the live dialog view only while the info dialog is showing;
     * otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // lastBadHtml is written under the same key that onCreate reads it back from.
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless a bind already exists or is under way,
     * then registers the three local receivers once each. onStop nulls them, so each start
     * registers fresh ones. The final UI refresh does nothing until the service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent newIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            newIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so onServiceConnected
            // follows even when nothing else has started it.
            bindService(newIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skips the save when the manager is already saving, so two writes of the same JSON file
        // are not started.
        if (playlistExpandable && ! Radio134924_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a completed connection. Both flags are cleared so that the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Pending ticks are removed from both views that progressUpdater posts on, so no tick runs
        // against a stopped screen.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views forces lookups again after restart, and the cleared title view
        // makes updatePlaybackUi set the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a track-info lookup that is still running so that its result is not posted to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged. The theme value is always
     * passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout= (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134924_activity_title);

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            // The stub becomes the radio_controls layout. With NO_ID, the inflated root keeps the
            // id from its own layout instead of taking the stub's inflated id.
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicInflated = musicStub.inflate();
            if (musicInflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)  stopButton.setOnClickListener(this);

        // The recycler view is required; later code dereferences it without a check. A fixed size
        // means adapter changes do not trigger a resize of the view itself.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (iconColor == -1) {
            iconColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the track-info dialog state, the title and the menu flags. If a lookup was in
        // flight (trackInfoItem was saved), restoringTrackInfo is set even when no dialog was
        // showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 is the default, meaning no specific track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch, with no saved state and not opened from a notification, asks to
        // play the first track. A rotation or a tap on the notification keeps whatever is playing.
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // When the manager is not loading already, an expandable playlist is requested with LOAD,
        // and the answer arrives as a broadcast. A plain playlist is built at once from the
        // resource arrays and shown.
        if (! Radio134924_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134924_track_types, R.array.Radio134924_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It drops to 0 when a track-info
                // dialog is shown or being restored.
                long maxAge = ! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L;
                Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.Radio134924.PlaylistManager.action.LOAD",
                        null, this, Radio134924_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134924_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio134924/radio_playlist_35";
                Playlist.PlaylistExpander arrayBuilder = builder.fromResources(this, R.array.Radio134924_track_files,
                        R.array.Radio134924_track_titles, R.array.Radio134924_track_descriptions,
                        R.array.Radio134924_track_types);
                arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                arrayBuilder.shuffleMode = getPlaylistMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arrayBuilder.id = this.getClass().getName();

                playlist = arrayBuilder.build();
                updateAdapter();
            }
        } else {
            // A load is already running, so this path only sets up the refresh flags on a fresh
            // start and shows the spinner if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134924_track_types, R.array.Radio134924_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio134924_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 makes applyThemeColor take its colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onTrackClick(int adapterIndex) {
        // A negative index, which the adapter can report for a row no longer bound, is ignored.
        if (adapterIndex < 0) return;

        playTrack(adapterIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid index. Track info requires a real item. A ringtone entry also
     * requires telephony, and each sound and share entry requires its flag. Every entry carries
     * the index as its item id for onContextItemSelected.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int adapterIndex) {
        if (playlist == null) return;
        if (! playlist.isValidIndex(adapterIndex)) return;

        AudioItem item = playlist.getItem(adapterIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, adapterIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) menu.add(1, adapterIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled) menu.add(2, adapterIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled) menu.add(3, adapterIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, adapterIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 when there is no
                    // playlist, and always sends player type 3.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next are delegated to the
                // service. Otherwise only the local playlist's index moves and the rows are
                // redrawn, with no playback started.
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(Radio134924.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case R.id.next:
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(Radio134924.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, using the playlist's own mode when one
                // exists, and shows a toast naming the new state.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
                // counts as OFF.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is enabled, the share action is forced onto the app bar with its icon;
        // otherwise the entry is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh entry is kept only when needRefresh is set. A spinner requested before the
        // menu existed is started now, since the item is finally available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
       return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries change the mode but leave handled false, so the superclass also sees
     * them. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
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
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String description = "";
                // Shares the service's now-playing text, skipping the no_track placeholder, plus
                // the URI for a remote item. Without a loaded track, it falls back to the
                // playlist's current item and then to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) description += " ";
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    String name = AppInfo.getAppName(this, iconColor);
                    description = getString(R.string.listening_to, name);
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(i);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Resumes the ringtone flow only when both pending values are set. A refused write grant
     * clears them, and the superclass always gets the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, which happens when the request is interrupted, counts as a
     * denial. The pending values are cleared on every path, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int [] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    // Track info dialogs
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Item whose info is being fetched, set before the progress dialog appears. It is cleared when
     * the lookup ends or is cancelled, and it is saved across recreation.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * URI of a stream whose info lookup should not be repeated. isDifferentFromLastBad reads it,
     * and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    static final int DIALOG_SHOW_TRACK_INFO = 2;
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Two managed dialogs. The indeterminate progress dialog cancels the running lookup when
     * dismissed. The info dialog keeps its inflated view in trackInfoView, and both of its exits
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the cached instance, so the next showDialog
                            // creates it again and onPrepareDialog starts a new lookup.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)"; a remote
     * item then adds " " and its URI. Without a title, the URI alone is used. The result is always
     * wrapped in the listening_to format string.
     */
    private String buildTrackDescription (AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Null means "same", so a missing URI never starts a metadata lookup.
     */
    private boolean isDifferentFromLastBad (String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * With real metadata, compared by reference against TrackMetadata.empty(), the title gains the
     * stream's song title after a blank line. The stream-status text then lists online or offline,
     * listeners, peak, max and bitrate, one per line. Without it, only the item title is used.
     * Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String streamInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
            // A non-zero status picks the online label, and a status of zero picks offline.
            streamInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            streamInfo = "";
        }
        trackInfoShoutcast = streamInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item first, so a late cancel of the progress dialog finds nothing to
     * stop. The dialog swap is posted to the handler, so it runs on the main thread whichever
     * thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                setTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_TRACK_INFO);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * The progress dialog is where the lookup starts. Without an item, a failure runnable is
     * posted. A live stream gets a metadata task unless its URI matches lastBadHtml, in which case
     * the dialog shows at once with empty metadata. An asset is opened through the asset manager,
     * and any other track goes to a stream-info task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio134924TrackInfoFailure(this));
                    }
                } else if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        Radio134924MetadataListener listener = new Radio134924MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio134924TrackInfoListener listener = new Radio134924TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = uri;
                            // An asset path is relative to the playlist folder. With folder
                            // "Radio134924/radio_playlist_35" and URI "a.mp3", the opened path is
                            // "Radio134924/radio_playlist_35/a.mp3".
                            if (folder != null && ! "".equals(folder)) {
                                assetPath = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio134924TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }

            // Fills the info dialog from the stored fields. The title falls back to the
            // track_has_no_title string. Each optional section shows its heading, divider and text
            // only when its value is non-empty, and is GONE otherwise.
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        title.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // description; scrolling before that would clamp the saved offset
                                // to zero.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textview != null) textview.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity must be assigned before execute, because doInBackground reads the playlist
         * and both services through it.
         */
        Radio134924 activity;

        /**
         * Walks every playlist item and fixes its cache record. A cached flag whose file is
         * missing, or whose cache is disabled, is cleared. A DOWNLOADED item with its file present
         * gets the flag set, and one without it falls back to NONE. With a playback service,
         * queued items are requeued and play states are moved to the current track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once before the loop, so a change to the settings part-way through does not
                // mix two policies in one pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no row here counts as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is queued again only when auto-download is enabled
                                // and the item is downloadable and not a live stream.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while it plays, and PAUSED when paused. In any other state
                            // the row is left as it is.
                            if (isActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            // Autoboxed into a Boolean, which onPostExecute unboxes to decide whether to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass was not cancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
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
