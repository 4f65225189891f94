/*
 * Shows a radio playlist built from resource arrays, or loaded, expanded and saved through the
 * Radio134930_PlaylistManager service, and plays it through a bound AudioService while
 * AudioCacheService handles downloads and cached copies. onCreate either builds the playlist at
 * once or asks the manager to load it, onStart binds the audio service and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters them again. Loaded or expanded
 * playlists arrive as broadcasts that replace the shown playlist, reconcile it with the service
 * and refresh the list. A connected service either receives this playlist or hands back its own
 * matching instance, after which a one-shot autoplay may start a track. Long-pressing a row opens
 * a menu whose group ids choose ringtone setting with permission prompts, sharing, track info
 * dialogs, cache operations or playback, while shuffle and repeat choices are stored in shared
 * preferences.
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
import android.text.format.DateUtils;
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
 * Implements the control-button click listener plus the adapter's track-click and context-menu
 * callbacks, so the PlaylistAdapter created in refreshPlaylistAdapter reports row taps and long
 * presses straight back to this activity.
 */
public class Radio134930 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so a single ParentChecker is shared by every instance of this activity; it is read
     * only by isParentReachable with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Bar colour from onToolbarSwatchReady, stored only when it is not -1 and painted as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Maps a RingtoneManager type constant to its display name for the toasts in setAudioAsSound.
     * Any other value throws IllegalArgumentException, so callers must pass TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, never the 1, 2 or 3 menu group codes that applyAudioAsSound
     * receives.
     */
    private String getSoundTypeName(int type) {
        int resId;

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

    /**
     * Returns true only when the storage state string equals MEDIA_MOUNTED; any other state,
     * including a read-only mount, gives false and makes setAudioAsSound show the no-storage toast
     * instead of starting the ringtone service.
     */
    private static boolean isExternalStorageMounted() {
        boolean mediaAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mediaAvailable = true;
        }
        return mediaAvailable;
    }

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether stopping should
     * blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; onStop only
     * unbinds when it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService so onStart and playTrackAt do not start a second bind while
     * the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Service instance taken from the binder in audioConnection; it stays null until the
     * connection arrives and is reset in onDestroy, so each use is guarded by a null check.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Background reconciliation of cache records with the playlist; onStop cancels it with
     * interruption and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheConnection; when it is null, cache actions fall back to startService intents
     * addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared by cacheConnection when the cache service disconnects.
     */
    private CacheConnectionTask cacheWatcher;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart and
     * unregistered and nulled in onStop, so a null field means the receiver is not registered and
     * may be registered again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Together with notificationEnabled, alarmEnabled and shareEnabled, decides which entries
     * onCreateTrackContextMenu adds and which groups onContextItemSelected acts on; ringtone,
     * notification and alarm start disabled and sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu, shown as an always-visible icon; when false the
     * item is removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the time view; blinkRunner flips it after each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which for an activity is the main
     * thread, so runnables posted by the track-info callbacks touch dialogs and fields on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog is on screen; onPrepareDialog only fills the dialog when it
     * is set, and both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, read from its scroll view when saving state and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text of the info dialog's sections; showTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and they survive rotation through the saved
     * instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    private View trackInfoView;
    /**
     * Track whose details are being fetched; it is set before DIALOG_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the fetch, and cleared when results arrive, on cancel, on
     * failure and in onDestroy.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch for the info dialog; cancelling the progress dialog or destroying the activity
     * cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write on another thread is seen here; isNewBadHtml compares a stream address
     * with it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new status message replaces the text of the visible
     * toast instead of queueing another.
     */
    private Toast statusToast = null;
    /**
     * Theme colours for controls and text; applyThemeColors replaces these initial values with
     * resolved theme or swatch colours during onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * List of tracks; onCreate assumes the layout contains R.id.recycler and calls methods on it
     * directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu ran with needRefreshAction set; expanding its action
     * view is the refresh animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * replays it, and it survives rotation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True only on a fresh launch not coming from a notification; the first of
     * refreshPlaylistAdapter or onServiceConnected that sees both playlist and service may play
     * track 0 and then clears it, so it acts at most once.
     */
    private boolean startPlayback;

    /**
     * Result of Playlist.isExpandable on the track type and file arrays; when true the playlist
     * goes through the manager service, ads refresh on restart and the playlist is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Playlist the list shows; onServiceConnected may swap it for the service's matching instance
     * so both share index, shuffle and state.
     */
    private Playlist playlist;

    /**
     * Position from the "AutoPlayTrack" launch extra, -1 meaning none; it takes precedence over
     * startPlayback and is reset to -1 after the first attempt to use it.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the service exists, this activity has a playlist and the service's playlist
     * matches it; receivers and UI updates use it so playback of a different playlist does not
     * drive these controls.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist()))
                return true;
        }
        return false;
    }

    /**
     * On API 23 and later asks Settings.System.canWrite whether WRITE_SETTINGS is granted; earlier
     * versions grant that permission at install time, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when the phone type is anything other than PHONE_TYPE_NONE, and also when
     * TelephonyManager is unavailable, so a missing service does not hide the ringtone entry or
     * block setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean telephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephony = true;
        }
        return telephony;
    }

    /**
     * Pending menu group code (1 ringtone, 2 notification, 3 alarm) and playlist position while a
     * permission prompt is open; every grant, denial and cancel path puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    /**
     * Takes a menu group code, not a RingtoneManager constant. Without storage permission it
     * either shows the rationale dialog or requests the permission directly, using the group code
     * as request code so onRequestPermissionsResult can map it back; the pending fields stay set
     * meanwhile.
     */
    private void applyAudioAsSound(int type, int position) {
        // Stored before any branch so the dialog listener and the permission result can find the
        // chosen position later.
        permissionRequestCode = type;
        permissionItemId = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, so it carries the same group code stored at the
                                        // start.
                                        ActivityCompat.requestPermissions(Radio134930.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // unrelated result cannot apply a stale position.
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the group code is mapped to its RingtoneManager type and
            // applied now; codes other than 1, 2 and 3 do nothing, and the pending fields are
            // cleared either way.
            switch (type) {
                case 1:
                    setAudioAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Request codes 1 to 3 match those passed by applyAudioAsSound; a granted first result applies
     * the sound to permissionItemId, while a denied or empty result, which an interrupted request
     * produces, does nothing. Pending state is cleared after every code, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Called by the track-info listeners once a fetch ends; it clears the task and pending item,
     * then posts the dialog work to handler. Example: track title "Radio" and song title "X" give
     * "Radio", two line separators, then "X".
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result or the shared empty instance means no stream metadata: only
                    // the track title is shown and the empty shoutcast text hides that section in
                    // onPrepareDialog.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + br + br + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // (non-zero status is online), current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Reset so the new dialog opens at the top; onSaveInstanceState later
                    // overwrites it with the live scroll offset.
                    trackInfoScrollY = 0;

                    // Must be set before showDialog because onPrepareDialog only fills the view
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * The same listener serves OK and Cancel, so it has to switch on the button id; dismissing by
     * back or outside touch reaches only cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Applies the mode to the shown playlist and to the service's running playlist, which may be
     * the same object or another one, then commits its name under "PLAYLIST_MODE". The toast
     * appears only for a non-empty message; the options menu passes null for a silent change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist runningPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (runningPlaylist != null) {
            runningPlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service receives the mode through setRepeatMode
     * rather than through its playlist field, and the name is committed under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Shows exactly one of play and pause. Pause appears only when playing and this playlist is
     * the service's active one, so playback of another playlist still shows play; views are looked
     * up lazily because they come from the inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean status = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (status) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (status) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty file name or when the cache service is not bound; otherwise maps
     * the cached file name to a path through the service and checks that the file exists on disk.
     */
    private boolean isCachedFileExisting(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the running service's playlist in line with the newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a running service playlist the new one is simply handed over. Receivers set the
        // playlist field to newPlaylist before calling, so the equals test compares the running
        // playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {
                Playlist.ensureInitialized();
                if (!runningPlaylist.equals(playlist)) {
                    // A running playlist that neither equals nor matches the new one is left
                    // alone, so the service keeps playing it untouched.
                    if (!runningPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Relocates the current track: the running index is kept if it still points at
                    // the service's current item; otherwise the item is searched in the new
                    // playlist, first by item and then by URI. Example: running index 4 while the
                    // current item now sits at 2 gives 2.
                    int index = runningPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(runningPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the rows can show playing or paused for the
                // current track.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts the blinking time display used while playback is paused.
     */
    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Stopping forces the time view visible again, because the blinker may have left it invisible
     * in mid-cycle; nothing happens when the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, which
     * onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
     * entry needs both the flag and telephony support.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id from onCreateTrackContextMenu; an item id of -1 or an unknown
     * group goes to super. Every handled group returns true, even when its checks end without
     * doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId != -1) {
            AudioItem track;
            Intent intent = null;
            Intent cacheIntent;

            switch (item.getGroupId()) {
                case 1:
                    // When WRITE_SETTINGS is not yet granted, the system settings screen is
                    // requested first and onActivityResult later resumes with applyAudioAsSound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyAudioAsSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyAudioAsSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyAudioAsSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            track = playlist.getItem(itemId);
                            if (track != null) {
                                String message = describeTrack(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                                }

                                // Plain-text ACTION_SEND carrying the track description, handed to
                                // whichever app the user picks; startActivity runs only when the
                                // intent was built.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Context context = this;
                                String toastMessage = context.getString(R.string.error_could_not_get_selected_item);
                                Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Context context = this;
                            String toastMessage = context.getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // it to start the fetch.
                            gettingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected position.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 11:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        // Download-then-play for downloadable, non-live tracks: a PLAY intent for
                        // AudioService carries index, player type, playlist id, manager prefix,
                        // title and a nested PendingIntent that reloads the saved playlist file,
                        // and the cache service fires it once the download completes.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Fresh request codes give each call new PendingIntents; with flag 0,
                            // an equal intent and code would return the existing PendingIntent,
                            // whose extras would not be replaced.
                            final int requestCode = RequestCodes.next();
                            final Playlist current = playlist;
                            final String trackTitle = track.title;
                            Intent switchIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null,
                                    this, AudioService.class);
                            switchIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemId);
                            switchIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                switchIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", current.id);
                            }
                            switchIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio134930_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                switchIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", trackTitle);
                            }
                            intent = Radio134930_PlaylistManager.createLoadIntent(this, "Radio134930_playlist.json");
                            switchIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                            final PendingIntent responseIntent = PendingIntent.getService(this, requestCode, switchIntent, 0);
                            if (responseIntent == null) {
                                Context context = this;
                                String toastMessage = context.getString(R.string.error_unable_to_start_audio_service);
                                Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
                                toast.show();
                                break;
                            }
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with the URI, autoplay flag and the
                            // PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, responseIntent);
                            }
                            else {
                                cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", responseIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Pause (16) and stop (17) act only when this playlist is active and the position
                // is its current track; other rows do nothing.
                case 16:
                    if (audioService != null) {
                        boolean refreshView = false;

                        if (playlist != null) {
                            if (isPlaylistActive()) {
                                refreshView = playlist.isCurrentIndex(itemId);
                            }
                        }
                        if (refreshView) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean refreshView = false;

                        if (playlist != null) {
                            if (isPlaylistActive()) {
                                refreshView = playlist.isCurrentIndex(itemId);
                            }
                        }
                        if (refreshView) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                // Group 19 deletes the cached copy through the bound service, or through a DELETE
                // intent when not bound.
                case 19:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                // Group 12 queues a download without autoplay, under the same downloadable,
                // non-live rule as group 11.
                case 12:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.queueDownload(track.uri);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download only while the cache service is bound; there is no
                // intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Group 18 resets progress: for the current track of the active playlist it
                // rewinds the service and zeroes cache progress; for other rows it only zeroes
                // cache progress while bound. The adapter refresh redraws the row's progress.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshView = false;

                        if (isPlaylistActive() && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            refreshView = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            refreshView = true;
                        }

                        if (refreshView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds share text. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)"; a remote track then gets a space and its URI. Without a title the URI stands alone,
     * and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String title = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = trackTitle + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                } else {
                    title = trackTitle;
                }

                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            } else {
                trackTitle = track.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    title = track.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * True when the address is non-null and differs from lastBadHtml; a null address gives false.
     * onPrepareDialog queries live stream metadata only when this is true.
     */
    private boolean isNewBadHtml(String html) {
        boolean bad = false;

        if (html != null &&
                !html.equals(lastBadHtml)) {
            bad = true;
        }
        return bad;
    }

    /**
     * Saves the info dialog's text, pending item and flags so rotation can rebuild the dialog; the
     * scroll offset is read live from the dialog's scroll view, and the keys must match those read
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info dialog state for rotation
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores statusText even when the view is missing, so the saved state keeps the text; the view
     * is looked up lazily.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazy lookup of the time view; nothing is shown while it is absent.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the index on the shown playlist, reads the track from the adapter and, only when both
     * track and service exist, hands the playlist to the service and sends PLAY with the index; it
     * binds if not bound, otherwise refreshes the UI now.
     */
    private void playTrackAt(final int position) {
        AudioItem track = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (plAdapter != null) {
            track = plAdapter.getItem(position);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the reference makes updatePlaybackUi rewrite the title, since it calls
            // setTrackTitle only when this view reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Expects a RingtoneManager type. Checks run in order: storage mounted, playlist present,
     * valid index, not a live stream, and telephony for ringtones; the actual work is done by
     * SetRingtoneService from the item, folder and type.
     */
    private void setAudioAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;

                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // 1 equals RingtoneManager.TYPE_RINGTONE, so only ringtones need a phone.
                        if (!hasTelephony() && type == 1) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Context context = this;
                    String message = context.getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Empty or null messages are skipped; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible; started when playback pauses
     * and stopped on prepare, play or stop.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the seek bar and time text, and reposts itself every
     * 1000 ms only while playing, so it stops by itself on pause. A position of -1 shows "0:00".
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on whichever view exists; onStop removes the runner from both
                        // views.
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Describes the playlist to build (folder, automatic source, shuffle, repeat off, class-name
     * id) and stores it in the manager's static slot before starting EXPAND, so the service finds
     * it. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the
     * refresh animation started here.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134930_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134930/radio_playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the non-expandable branch in onCreate, so playlists built either way carry
        // one id.
        expander.id = getClass().getName();
        Radio134930_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource arrays for files, titles, descriptions and types, plus the file the expanded
        // playlist is saved to.
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134930_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134930_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134930_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134930_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134930_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, later only swaps its playlist, then restores the scroll
     * position. Autoplay runs only when the service is stopped, or paused on another playlist; the
     * flags are cleared regardless. Example: AutoPlayTrack 2 with the service stopped plays
     * position 2 and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134930));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist runningPlaylist = audioService.getPlaylist();

                boolean currentIsLoaded = playlist.matches(runningPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentIsLoaded)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayback = false;
            } else if (startPlayback) {
                Playlist runningPlaylist = audioService.getPlaylist();

                boolean currentIsLoaded = playlist.matches(runningPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentIsLoaded)) {
                    playTrackAt(0);
                }
                startPlayback = false;
            }
        }
    }

    /**
     * Private preference file holding the PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode given to newly built, loaded or expanded playlists; with the starting value
     * assigned on the first line, the result is SEQUENTIAL.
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
     * Uses the activity's own getPreferences file, not getAudioPreferences; with nothing saved it
     * scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int lastIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playback state
     * name and current index when a playlist exists; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            final String STATE_KEY = "playerState";
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString(STATE_KEY, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent is sent, so the
     * service saves this instance to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.action.SAVE", null,
                this, Radio134930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134930_playlist.json");
        Radio134930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * before every show, so the fetch starts there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup happens only when a fetch is running; the dialog is removed
                        // rather than dismissed so the next show builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            case DIALOG_SHOWING_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a later rotation does not
                                // reopen the dialog.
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
                return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Picks the fetch by track kind: live streams query metadata when isNewBadHtml is true and
     * otherwise show empty metadata, assets read tags through a file descriptor, and anything else
     * reads from its URI. Results come back through the listener objects; without a pending item a
     * failure runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem track = this.gettingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            this.gettingTrackItem = track;
                            Radio134930MetadataListener callback = new Radio134930MetadataListener(this, track);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    } else {
                        this.gettingTrackItem = track;
                        Radio134930TrackInfoListener callback = new Radio134930TrackInfoListener(this, track);
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetName = track.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    // Example: folder "Radio134930/radio_playlist_39" and URI
                                    // "a.mp3" give "Radio134930/radio_playlist_39/a.mp3".
                                    assetName = folderName + "/" + assetName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio134930TrackInfoWithoutTags(this, track));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio134930TrackInfoFailure(this));
                }
                break;
            }
            case DIALOG_SHOWING_TRACK_INFO:
                // Artist, album, year, shoutcast and description each show heading, divider and
                // text only when their text is non-empty; otherwise all three are set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String header;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            header = trackInfoTitle;
                        } else {
                            header = getString(R.string.track_has_no_title);
                        }
                        text.setText(header);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after layout, when the content height is
                            // known; scrolling earlier could not reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Records the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        permissionItemId = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rechecks canWriteSettings instead of trusting resultCode; if granted and a request is
     * pending it continues with applyAudioAsSound, which may still ask for storage permission, and
     * otherwise drops the request.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        applyAudioAsSound(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is restored before the playlist path is chosen, and the launch extras decide the one-shot
     * autoplay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134930_activity_title);

        // Inflates the radio control bar into the stub; passing -1 as inflated id leaves the
        // inflated view with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconResId == -1) {
            appIconResId = AppInfo.getAccentColor(this);
        }

        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                hasTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = currentIntent.getBooleanExtra("fromNotification", false);
        }

        // Rotation and launches from a notification do not start playback again.
        startPlayback = (savedInstanceState == null && !fromNotification);

        // When no load is running, an expandable playlist is requested from the manager and
        // arrives later by broadcast, while a fixed one is built from the resource arrays and
        // shown at once.
        if (!Radio134930_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio134930_track_types,
                    R.array.Radio134930_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age is 0 while a track info dialog is being restored and one day
                // (86,400,000 ms) otherwise.
                long maxAge = (showingTrackInfo || hasTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
                Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.action.LOAD", null,
                        this, Radio134930_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134930_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134930/radio_playlist_39";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio134930_track_files,
                        R.array.Radio134930_track_titles,
                        R.array.Radio134930_track_descriptions,
                        R.array.Radio134930_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running, so its broadcast will deliver the playlist; expandability
            // is only recomputed on a fresh start, and the spinner resumes if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio134930_track_types,
                        R.array.Radio134930_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio134930_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, bannerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * If the menu does not exist yet the request is remembered and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reloads the banner into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, bannerLayout);
    }

    /**
     * Cancelling the fetch keeps its result from being delivered after destruction; the service
     * reference is dropped here too.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Keeps the share item as a toolbar icon or removes it, and keeps the refresh item only when
     * needRefreshAction is set, replaying a pending spinner. The three-argument super overload
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

    /**
     * Refresh saves the list position before expanding; repeat entries need a playlist. Shuffle
     * entries leave done false, so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpansion();
                done = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.share:
                Intent intent = null;
                String title = "";

                // Share text prefers the service's now-playing text, skipped when empty or equal
                // to no_track, plus the URI for remote items; otherwise the current playlist item;
                // otherwise the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 &&
                            !message.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, message);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                done = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop asks the service only when connected but always counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                done = true;
                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Context context = this;
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.show();
                done = true;
                break;
            default:
                break;
        }

        if (!done) {
            done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    /**
     * Play hands this playlist to the service and sends PLAY with its current index, or 0 without
     * a playlist. Next and previous go to the service when this playlist is active; otherwise they
     * move the index locally and redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);

                        // Calls onStartCommand() for startService()
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        // Calls onStartCommand() for startService()
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent playIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());

                        startService(playIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Context context = this;
                            String toastMessage = context.getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());

                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Context context = this;
                            String toastMessage = context.getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, reading the playlist's mode or, without
                // one, getPlaylistMode, and confirms with a toast.
                case R.id.indicator_shuffle:
                    if ((playlist != null ? playlist.shuffleMode : getPlaylistMode())
                            == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                    // repeat mode counts as OFF.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads refresh on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    private int displayRotation = -1;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_SHOWING_TRACK_INFO = 2;

    int appIconResId = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registered for the ringtone-set and error broadcasts; it takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound has been set
            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not handled here
            }
        }
    }

    /**
     * Receives the results of the manager's LOAD, EXPAND and SAVE requests and the manager's
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one matching the old playlist, so it is re-pointed at the new instance
                // afterwards.
                boolean playerWasRunning = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio134930_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Each load resets repeat to OFF and shuffle to getPlaylistMode rather than
                    // the stored preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (playerWasRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        // Resumes the paused blink if this playlist is active and paused.
                        if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist falls back to expansion from the resource
                // arrays.
                startPlaylistExpansion();
            } else if ("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerWasRunning = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio134930_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playerWasRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            } else if ("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String playlistStatus = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for an unknown name; only
                    // ERROR_EXPANDING has a reaction.
                    status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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
     * Drops every broadcast while this playlist is not the service's active one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistIsActive = isPlaylistActive();

            if (!playlistIsActive) {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extra);
                switch (playbackState) {
                    // Preparing refreshes the title, shows pause, stops blinking and resets the
                    // seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; while stopped with a real title showing, the
                // text becomes empty instead.
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    extra = "";
                }
                setTrackTitle(extra);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Service error messages replace the title; a null message leaves it alone.
                String extra = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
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
     * Takes the service from the binder, refreshes the UI and resumes blinking if paused. An empty
     * service receives this playlist; a matching one is adopted so both share state. Autoplay then
     * runs once under the same stopped-or-paused-elsewhere rule as refreshPlaylistAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            AudioService newService = (AudioService) serviceBinder.serviceRef.get();
            audioService = newService;

            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist rPL = audioService.getPlaylist();
                if (rPL == null || rPL.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(rPL)) {
                    playlist = rPL;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(rPL);
                    }
                }

                boolean currentIsLoaded = playlist.matches(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !currentIsLoaded);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here.
            serviceBound = false;
        }
    };

    /**
     * On connect stores the service and calls setCurrentFile before mergeAndDelete with this
     * activity's cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            AudioCacheService newService = (AudioCacheService) serviceBinder.serviceRef.get();
            audioCacheService = newService;
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134930_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Binds with the START action unless bound or binding, registers each receiver once, and
     * refreshes the UI, which does nothing until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            int playerType = 3;

            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", playerType);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134930.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Acts only when connected and this playlist is active. The title is written only while the
     * title view reference is null; removeCallbacks before postDelayed keeps a single progress
     * runner queued however often this runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressRunner);
                            currentTimeView.postDelayed(progressRunner, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the sync task, unbinds,
     * unregisters receivers, removes progress runners and drops view references so they are looked
     * up again after restart.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio134930_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
            currentTimeView.removeCallbacks(progressRunner);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunner);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reconciles cache records with the playlist in the background and reports whether any record
     * changed, so onPostExecute refreshes the list only when needed; it reads the activity through
     * the radio field.
     */
    final class CacheSyncTask extends AsyncTask<Integer, Integer, Boolean> {
        Radio134930 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean dirty = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean simpleMode = CacheSettings.isCacheEnabled();
                boolean queueOnSelect = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean playlistIsActive = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem runningItem;
                    if (playlistIsActive) {
                        runningItem = radio.audioService.getCurrentItem();
                    } else {
                        runningItem = AudioItem.empty();
                    }
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String trackUri = track.uri;
                        boolean playbackRequested = track.isSameAs(runningItem);

                        // Cached items lose their flag unless caching is enabled and the file
                        // exists; DOWNLOADED items gain the flag when the file exists and
                        // otherwise fall back to NONE.
                        if (radio.audioCacheService.isTracked(trackUri)) {
                            CacheItem item = radio.audioCacheService.getItem(trackUri);
                            if (item.cached) {
                                if (!(simpleMode && radio.isCachedFileExisting(item.fileName))) {
                                    radio.audioCacheService.setItemFlag(trackUri, false);
                                    dirty = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (simpleMode && radio.isCachedFileExisting(item.fileName)) {
                                    radio.audioCacheService.setItemFlag(trackUri, true);
                                } else {
                                    radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // With auto-download on, queued downloadable non-live items are queued
                            // again; items marked PLAYING or STREAMING that are not the running
                            // track become STOPPED.
                            if (queueOnSelect && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    radio.audioCacheService.queueDownload(track.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsActive || !playbackRequested) {
                                    radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The running track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playlistIsActive && playbackRequested) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
                                    dirty = true;
                                } else {
                                    radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs.
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String trackUri = track.uri;

                        if (radio.audioCacheService.isTracked(trackUri)) {
                            CacheItem item = radio.audioCacheService.getItem(trackUri);
                            if (item.cached) {
                                if (!(simpleMode && radio.isCachedFileExisting(item.fileName))) {
                                    radio.audioCacheService.setItemFlag(trackUri, false);
                                    dirty = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (simpleMode && radio.isCachedFileExisting(item.fileName)) {
                                    radio.audioCacheService.setItemFlag(trackUri, true);
                                } else {
                                    radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // Redraws the list only when the task was not cancelled and something changed.
            if (!isCancelled()) {
                if (dirty && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no bar colour; the body colour goes to applyThemeColors, which treats -1 as resolve
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    /**
     * The primary colour comes from the argument or the toolbar theme's text colour; secondary
     * starts equal to it and is then derived from the theme. The primary colour tints play, pause
     * and stop with SRC_IN and colours the title and time text.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                Context wrapper = ThemeUtils.getThemedContext(this, colorAttr);
                primaryColor = ThemeUtils.getTextColor(wrapper);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;

        int colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            Context wrapper = ThemeUtils.getThemedContext(this, colorAttr);
            this.secondaryColor = ThemeUtils.getSecondaryColor(wrapper, this.primaryColor);
        }

        ImageView play_control = (ImageView) findViewById(R.id.play);
        if (play_control != null) {
            play_control.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        play_control = (ImageView) findViewById(R.id.pause);
        if (play_control != null) {
            play_control.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        play_control = (ImageView) findViewById(R.id.stop);
        if (play_control != null) {
            play_control.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134930_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the parent activity class names from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
