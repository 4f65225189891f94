/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a list, and sends play, pause,
 * stop, previous and next requests as intents to a bound audio service, then updates the title,
 * time and buttons from that service's local broadcasts. The playlist comes from a playlist
 * manager service: onCreate either builds it at once from resource arrays or asks the manager to
 * load it, and PlaylistManagerReceiver installs the result, syncs it with the service and rebinds
 * the adapter. onStart binds the audio service and registers three receivers, and onStop undoes
 * all of it and saves the playlist. A track's context menu opens track-info dialogs filled by
 * background tasks, shares text, drives cache downloads, and sets a track as a ringtone,
 * notification or alarm sound after write-settings and storage permissions. The request waiting on
 * those permissions is kept in two fields across the permission round trip.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements the button click listener and the adapter's track-click and context-menu callbacks,
 * so updateAdapter can pass this activity to PlaylistAdapter for all of them.
 */
public class Radio134904 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * White acts as the unset marker: onCreate replaces it with the app's accent colour. The value
     * also colours the app name in the share-text fallbacks.
     */
    int accentColor = Color.WHITE;

    /**
     * Request codes given to requestPermissions; onRequestPermissionsResult maps each one back to
     * the sound type to set, and handleStoragePermission does the same when the permission is
     * already held.
     */
    private static final int REQUEST_GET_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_GET_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_GET_WRITE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * storage-permission step once the user comes back.
     */
    private static final int REQUEST_GET_WRITE_SETTINGS = 50;
    /**
     * Sound types passed to SetRingtoneService as RINGTONE_TYPE and to getSoundTypeName. The alarm
     * type is 4, not 3, so it does not equal its request or menu-group code.
     */
    private static final int ACTION_RINGTONE = 1;
    private static final int ACTION_NOTIFICATION = 2;
    private static final int ACTION_ALARM = 4;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
     * position from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Ids of the managed dialogs. DIALOG_GET_TRACK_INFO shows a spinner while a task fetches data,
     * and showTrackInfo then replaces it with DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Remember which request, and which track position, are waiting on a permission dialog or the
     * settings screen. A value of -1 means nothing is pending, and both are set back to -1 when a
     * request is refused, cancelled or completed.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionExtra = -1;
    private PlayerType playbackMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressActionPending;
    /**
     * Keeps the refresh item in the options menu. It is set only when the playlist can be
     * expanded.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track-info dialog is meant to be on screen. It is saved with the state so the
     * dialog's contents can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Icon and text colour of the control bar; applyToolbarColor recomputes both.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested keeps onStart and
     * playTrack from binding a second time while a bind is in flight, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Decide which context-menu entries appear and whether their selections act. As initialised,
     * only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility that the next blink step will apply to the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted by showTrackInfo and by
     * the fetch fallbacks run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected or updateAdapter first sees both the service and the
     * playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_VAR_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_VAR_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_VAR_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_VAR_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_VAR_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_VAR_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_VAR_YEAR = "TrackInfoYear";
    private static final String BUNDLE_VAR_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_VAR_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_VAR_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Named preferences shared across screens, holding the repeat and shuffle modes; the scroll
     * position and playback state go to the per-activity preferences instead.
     */
    private static final String APP_SHARED_PREFS = "com.mivorio.dev516441.app520548.AudioActivity";
    private static final String APP_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String APP_PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String APP_PREF_LIST_INDEX = "listIndex";
    private static final String APP_PREF_PLAYER_STATE = "playerState";
    private static final String APP_PREF_CURRENT_TRACK = "currentTrack";
    private static final String BUNDLE_VAR_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_VAR_PROGRESS_ACTION_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_VAR_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String BUNDLE_VAR_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Last text written to the title view. It is kept so it survives recreation and so state
     * changes can tell whether the no-track message is showing.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private AudioService audioService;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them and onPrepareDialog reads them;
     * they live in fields so they can be saved and shown again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown and
     * cleared when the result arrives, the fetch fails or it is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Last live-stream URL recorded as bad; onPrepareDialog shows empty metadata for it instead of
     * fetching again. It is volatile, so a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Cache reconciliation task; onStop cancels it, and it checks isCancelled between rows.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheConnectionTask serviceLoadTask;
    private int toolbarColor;
    private boolean playlistExpandable;
    private boolean retainedInstance;

    /**
     * True only on a fresh launch that did not come from the notification. It makes track 0 play
     * once the service and the playlist are both ready and the service is idle.
     */
    private boolean autoPlayOnStart;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134904_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Produces "radio_event": the lower-cased type name followed by "_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
     * Shuffle mode given to the playlists built in onCreate and expandPlaylist and to playlists
     * arriving from the manager.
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
     * Before Android M there is no runtime grant for writing system settings, so the result is
     * true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid
     * and gives an item, the item is not a live stream, and for ringtones the device has a phone
     * radio. The first failed check shows a long toast and nothing starts. If every check passes,
     * the item, the playlist's folder and the type go to SetRingtoneService as extras.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // cannot set live streams as ringtones
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && (type == ACTION_RINGTONE)) {
                        // cannot set a ringtone on a device without phone
                        int titleResId = R.string.unable_to_set_ringtone_on_wifi;

                        Toast.makeText(this, titleResId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);       // AudioItem
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);  // Relative folder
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns an ACTION_ value into its localised name for the toasts. Any other value throws
     * IllegalArgumentException, including the alarm request code 3.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case ACTION_RINGTONE:
                resId = R.string.ringtone;
                break;
            case ACTION_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case ACTION_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The same listener receives both buttons, so it has to switch on the button id. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Stores the request first, because the answer arrives later in callbacks that cannot see
     * these arguments. Without WRITE_EXTERNAL_STORAGE it either explains first and then asks, or
     * asks at once; the result lands in onRequestPermissionsResult. If the permission is already
     * held, it acts at once and clears the stored request. For example, code 2 with extra 5 sets
     * track 5 as the notification sound.
     */
    private void handleStoragePermission(int requestCode, int extra) {
        pendingPermissionCode = requestCode;
        pendingPermissionExtra = extra;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code because the click happens after this method
                                // has returned; here it still holds the requestCode passed in.
                                ActivityCompat.requestPermissions(Radio134904.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionExtra = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingPermissionExtra = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission already held: map the request code to its sound type and act at once. An
            // unknown code does nothing, but the stored request is still cleared.
            switch (requestCode) {
                case REQUEST_GET_WRITE_PERMISSION_RINGTONE:
                    setTrackAsSound(extra, ACTION_RINGTONE);
                    break;
                case REQUEST_GET_WRITE_PERMISSION_NOTIFICATION:
                    setTrackAsSound(extra, ACTION_NOTIFICATION);
                    break;
                case REQUEST_GET_WRITE_PERMISSION_ALARM:
                    setTrackAsSound(extra, ACTION_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * Asks for confirmation before opening the system screen that grants permission to modify
     * system settings. The answer returns through onActivityResult with
     * REQUEST_GET_WRITE_SETTINGS, and the stored code and extra carry the original choice across.
     */
    private void requestWriteSettingsPermission(int requestCode, int extra) {
        pendingPermissionCode = requestCode;
        pendingPermissionExtra = extra;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens that settings screen directly on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, REQUEST_GET_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingPermissionExtra = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingPermissionExtra = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * On return from the write-settings screen, it continues to the storage-permission step with
     * the remembered request if the grant was given, and forgets the request if it was not. super
     * runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GET_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // An extra of -1 means no track is pending, so both values must be set before
                    // resuming.
                    if ((pendingPermissionCode != -1) && (pendingPermissionExtra != -1)) {
                        handleStoragePermission(pendingPermissionCode, pendingPermissionExtra);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionExtra = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the track position from pendingPermissionExtra, because the permission callback
     * returns only the request code. Every path (granted, denied, cancelled with empty arrays, or
     * an unknown code) ends by clearing the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GET_WRITE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionExtra, ACTION_RINGTONE);
                }
                break;
            }
            case REQUEST_GET_WRITE_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionExtra, ACTION_NOTIFICATION);
                }
                break;
            }

            case REQUEST_GET_WRITE_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionExtra, ACTION_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and the action as its group id, which is
     * how onContextItemSelected recovers both. An invalid position or a missing playlist adds
     * nothing. The track-info entry needs a non-null item; the sound entries depend on the allowed
     * flags, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 cannot be a track position, so the item is left to the parent.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 6 come from onCreateTrackContextMenu. Groups 11 to 19 act on cache downloads
        // and playback for the same position. Every group handled here returns true; unknown
        // groups go to the parent.
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                AudioItem trackItem;
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // to choose and start the fetch task.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Setting a sound needs two grants: write-settings first, then storage.
                    // Without write-settings the user is sent to the system screen, and the flow
                    // resumes in onActivityResult.
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_GET_WRITE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_WRITE_PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_GET_WRITE_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_WRITE_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_GET_WRITE_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_WRITE_PERMISSION_ALARM, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent launchIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            int titleResId;
                            // The share text describes the track that was long-pressed, not
                            // whatever the service is playing.
                            String s = describeTrack(audioItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            launchIntent = new Intent(android.content.Intent.ACTION_SEND);
                            launchIntent.setType("text/plain");
                            launchIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        } else {
                            int titleResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, titleResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int titleResId = R.string.error_no_playlist;
                        Toast.makeText(this, titleResId, Toast.LENGTH_LONG).show();
                    }
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                }
                break;
            case 11:
                // download to the cache and play when done
                if (playlist != null) {
                    // Only downloadable items that are not live streams are fetched into the cache
                    // for later playback.
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes, so it is not
                        // matched with an earlier PendingIntent for the same kind of intent.
                        int code = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // The PendingIntent for this intent is fired when the download finishes.
                        // It asks the audio service to play this position, with the playlist id,
                        // the manager prefix, the title if it has one, and a PendingIntent that
                        // loads Radio134904_playlist.json.
                        Intent launchIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null,
                                this, AudioService.class);
                        launchIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
                        launchIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            launchIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", pl.id);
                        }
                        String managerPrefix = Radio134904_PlaylistManager.getActionPrefix();
                        launchIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                        if ((title != null) && !title.isEmpty()) {
                            launchIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio134904_PlaylistManager.createLoadIntent(this, "Radio134904_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        launchIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, launchIntent, 0);
                        // With the cache service bound, the download is handed to it directly.
                        // Otherwise a DOWNLOAD intent carries the same URI and the autoplay
                        // PendingIntent to a started cache service.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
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
            case 12:
                // download to the cache without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same routing as group 11, but with AUTOPLAY false and no PendingIntent,
                        // so the file is only stored in the cache.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. While it is unbound the selection counts
            // as handled but does nothing.
            case 13:
                // cancel a download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the selected position, just as a tap on the row does.
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause the current track
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.matches(current);
                        // Pause and stop apply only when the service is playing this playlist and
                        // the selected row is its current track; any other row is ignored.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                }
                break;
            case 17:
                // stop the current track
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.matches(current);
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                }
                break;
            case 18:
                // reset the cached progress of a track
                boolean playlistChanged = false;
                // Without a bound audio service nothing happens. For the current track the service
                // also rewinds; any other row only has its stored progress set to 0 in the cache
                // service. The list is redrawn only when something changed.
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist current = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.matches(current);
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                String id = playlist.getUri(position);
                                cacheService.setItemProgress(id, 0);
                            }
                            playlistChanged = true;
                        } else if (cacheService != null) {
                            String id = playlist.getUri(position);
                            cacheService.setItemProgress(id, 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)) {
                        String url = audioItem.uri;
                        // Deletion goes straight to the bound cache service or, if it is unbound,
                        // through a started DELETE intent carrying the URI.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", url);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the argument for the listening_to string. With a title, the artist, album and year
     * that are not empty follow in brackets in that order, and remote items get their URI added
     * after a space. Without a title, the URI alone is used. For example, title Blue, no artist,
     * album Kind, year 1959 and a remote URI u give "Blue (Kind, 1959) u". A null item, or one
     * with neither title nor URI, formats an empty argument.
     */
    private String describeTrack(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String info = "";
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    info += title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = title;
                }
                if (audioItem.isRemote()) {
                    if (info.length() > 0) info += " ";
                    info += audioItem.uri;
                }
                s = info;
            } else {
                String src = audioItem.uri;
                if ((src != null) && (src.length() > 0)) {
                    s = audioItem.uri;
                }
            }
        }
        int resId = R.string.listening_to;
        return getString(resId, s);
    }

    /**
     * Records the text even when the view cannot be found, so it is still saved with the state.
     * The view is looked up lazily because playTrack and onStop drop the cached reference.
     */
    private void setTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Looks the time view up lazily; until the controls are inflated and found, the text is
     * dropped.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Shows pause only when the caller reports playback and the service holds this screen's
     * playlist. If another playlist is playing, the play button stays visible. Whenever both
     * buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks the position as current in the local playlist, then gives the playlist to the service
     * and sends a play intent with the position. Nothing is sent if the adapter has no item at
     * that position or the service is not connected yet, though the local index has already
     * changed. If the service is not bound, the same intent is used to bind it; if it is bound,
     * the UI is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
                startService(audioIntent);
                // Dropping the cached title view makes updatePlaybackUi look the view up again and
                // write the new now-playing text into it.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Named, app-wide preferences holding the repeat and shuffle modes. These are separate from
     * getPreferences, which is per activity and holds the scroll position and playback state.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences preferences = null;
        preferences = getSharedPreferences(APP_SHARED_PREFS, MODE_PRIVATE);
        return preferences;
    }

    /**
     * The playlist reaches the manager through its static current playlist, not as an extra, so it
     * must be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.action.SAVE", null, this, Radio134904_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134904_playlist.json");
        Radio134904_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 if nothing
     * was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt(APP_PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, saves the enum name, and shows a
     * toast only when a message is given. The options menu passes null so it stays silent, while
     * the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(APP_PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the local playlist and the service's playlist object, which can be the same object
     * after onServiceConnected adopted it, then saves the enum name and shows a toast if a message
     * is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(APP_PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts as available. A read-only mount counts as unavailable, because
     * setting a sound writes a file.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mounted = true;
        }
        return mounted;
    }

    /**
     * Assumes a phone when the telephony service is missing, and reports false only for
     * PHONE_TYPE_NONE, as on Wi-Fi-only devices.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    /**
     * True when the service is connected and its playlist matches this screen's. Most UI updates
     * driven by service broadcasts depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True for a non-null URL that differs from the last URL recorded as bad. A null URL never
     * counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Checks on disk that the file at the cache service's path for this name exists. It is false
     * with no bound cache service, or with a null or empty name.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Does nothing until the blinker exists. The ticks flip the visibility of the elapsed-time
     * view.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Also forces the time view visible, because the blinker may have left it hidden partway
     * through a cycle. It does nothing if the view was never found.
     */
    private void stopBlinking() {
        if ((blinkHandler != null) && (timeCurrentView != null)) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carries the service's playback position into a newly loaded playlist. If the service holds a
     * different playlist object that matches the new one, its current index is reused when it
     * still points at the playing item; otherwise the playing item is searched for in the new
     * list, first as an item and then by URI. A service playlist that does not match makes the
     * method return without handing anything over. Otherwise the service's state is copied and the
     * new list becomes the service's playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.ensureInitialized();
                if (!audioList.equals((Object) playlist)) {
                    if (!audioList.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioList.getCurrentIndex();
                    // The service's index is trusted only if it is set and its item is the one the
                    // service reports as current.
                    if ((trackIndex == -1) || !AudioItem.areSame(audioList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // If the playing track is not found in the new list, the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Runs even when the service already holds this very playlist, so the playback
                // state stays current.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the pending fetch, then posts the dialog work to the handler, so it runs on the
     * handler's thread whichever thread calls this. Artist, album and year are blanked, which
     * hides those rows in the dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a new one for the next fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;
                    // Metadata counts only if it is non-null and is not the shared empty instance,
                    // which is compared by reference. With metadata, the stream's song title goes
                    // two line breaks below the track title. A block then lists online or offline
                    // status, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if ((metadata != null) && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = (metadata.status != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty messages. The single Toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means no swatch colour: the text colour of the toolbar theme is used, if that
     * theme attribute resolves. The secondary colour is derived from the primary through the same
     * theme, and falls back to the primary. The primary is then applied as a tint to the play,
     * pause and stop icons and as the text colour of the title and time.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        // set color for icons
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, reads the launch
     * extras, and then obtains a playlist. If the manager is idle and the playlist is expandable,
     * a LOAD request is sent and the result arrives by broadcast; if it is not expandable, it is
     * built and shown at once. If the manager is already busy, this screen waits for that
     * operation's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when a track-info fetch was in progress at recreation. Together with an open info
        // dialog, it sets the load's maximum age to 0.
        boolean hasTrackInfo = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134904_activity_title);

        // Inflates the radio control bar into the stub. NO_ID lets the inflated view keep its own
        // id, and the stub is hidden if inflation gives nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Color.WHITE marks the accent colour as not yet fetched.
        if (accentColor == Color.WHITE){ accentColor = AppInfo.getAccentColor(this); }

        // Restores the dialog contents, the pending fetch item, the status text and the refresh
        // flags. The title text is written straight away, so it shows before the service
        // reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_VAR_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_VAR_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_VAR_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_VAR_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_VAR_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_VAR_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_VAR_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_VAR_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_VAR_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_VAR_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_VAR_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean(BUNDLE_VAR_PROGRESS_ACTION_PENDING);
            refreshActionNeeded = savedInstanceState.getBoolean(BUNDLE_VAR_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_VAR_PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }
        // Autoplay on launch happens only for a fresh start that did not come from the
        // notification; recreation and notification taps leave whatever is playing alone.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading, as after a rotation, no second load is started.
        if (!Radio134904_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134904_track_types, R.array.Radio134904_track_files);
            // send intent to load playlist if it is expandable
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Maximum age for accepting the saved playlist file: one day, 24 × 60 × 60 × 1000
                // = 86,400,000 ms, or 0 while track info is shown or being fetched.
                long maxAgeMillis = (showingTrackInfo || hasTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.action.LOAD", null,
                        this, Radio134904_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134904_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {    // default playlist
                // A non-expandable playlist is built right away from the four resource arrays,
                // with repeat off and the class name as id, and the adapter is set up at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio134904/radio_playlist_24";
                builder = builder.fromResources(this, R.array.Radio134904_track_files, R.array.Radio134904_track_titles, R.array.Radio134904_track_descriptions, R.array.Radio134904_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // Only on a fresh start; after recreation these flags come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134904_track_types, R.array.Radio134904_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // Shows refresh progress while an expansion runs, or marks it pending until the
            // options menu exists.
            if (Radio134904_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours the controls from the theme until a toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills in its contents every time it is
     * shown. Any other id goes to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        boolean callSuper = false;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Closing the info dialog by OK or by cancelling clears the flag, so
                            // the dialog is not restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancels the running fetch and forgets the item. Removing the dialog
                        // makes the next request build a fresh one.
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                callSuper = true;
                break;
        }
        if (!callSuper) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * When shareActionVisible is set, share is always shown as an action with its own icon;
     * otherwise it is removed. The refresh item stays only when the playlist can be refreshed, and
     * its reference is kept so showRefreshAction can expand it. Progress requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return handled || super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the content ad area again when the parent reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancels any fetch still running, which stops AsyncTask from calling onPostExecute, and drops
     * the pending item and the service reference before the parent tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat items count as handled only when a playlist exists. The shuffle items are applied
     * even without one but leave handled false, so the parent also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String s = "";
                String prefix = " ";
                // Prefers the service's now-playing text, unless it is empty or the no-track
                // string, followed by the URI when the current item is remote. Without a service
                // track, it describes the playlist's current item; failing both, it names the app.
                // For example, text "Jazz FM" and a remote URI u give the listening_to text for
                // "Jazz FM", then a space and u.
                if ((audioService != null) && audioService.hasTrack()) {
                    int resId;
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
                        resId = R.string.listening_to;
                        s = getString(resId, text);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (s.length() > 0) {
                            s += prefix;
                        }
                        s += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    int resId = R.string.listening_to;
                    s = getString(resId, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                handled = true;
                break;

            // Saves the scroll position and playback state before asking the manager to rebuild
            // the playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground,
     * and marks the instance as not retained until the next configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * its heading, divider and text only when its field has text, and hides all three otherwise;
     * the title falls back to a no-title string. For the progress dialog, this is where the fetch
     * actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while an info display is active and the dialog view has
                // been built.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    View view;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        int resId;
                        String s;
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            resId = R.string.track_has_no_title;
                            s = getString(resId);
                        } else {
                            s = trackInfoTitle;
                        }
                        titleText.setText(s);
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; ScrollView clamps scrollTo to the current content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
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
            case DIALOG_GET_TRACK_INFO:
                // Live streams get stream metadata unless their URL is the one recorded as bad, in
                // which case empty metadata is shown at once. Other items use one of two tag
                // readers: an asset reader or a URI reader.
                AudioItem loadItem = pendingItem;
                if (loadItem != null) {
                    if (loadItem.type.isLiveStream()) {
                        // don't fetch URL again for bad HTML
                        if (isNewBadHtml(loadItem.uri)) {
                            pendingItem = loadItem;
                            Radio134904MetadataListener listener = new Radio134904MetadataListener(this, loadItem);
                            MetadataTask task = new MetadataTask(listener);
                            pendingLoadTask = task;
                            task.execute(new String[]{loadItem.uri});
                        } else {
                            // empty metadata if we can't get it
                            showTrackInfo(loadItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = loadItem;
                        Radio134904TrackInfoListener listener = new Radio134904TrackInfoListener(this, loadItem);
                        // Assets are opened through a file descriptor. The path is prefixed with
                        // the playlist's folder when there is one.
                        if (loadItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            pendingLoadTask = task;
                            try {
                                String filename = loadItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // For example, folder Radio134904/radio_playlist_24 and URI a.mp3
                                // open Radio134904/radio_playlist_24/a.mp3.
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // If the asset cannot be opened, the fetch is dropped and a
                                // runnable is posted to show the track's info without tags.
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio134904TrackInfoWithoutTags(this, loadItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingLoadTask = task;
                            task.execute(new String[]{loadItem.uri});
                        }
                    }
                } else {
                    // With no pending item, a failure runnable is posted instead of starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Radio134904TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refreshes the ad on return only when the playlist is expandable.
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
     * Marks the instance as retained across a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the bad-URL marker, the dialog contents, the refresh flags and
     * the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_VAR_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_VAR_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_VAR_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the key is not written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_VAR_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_VAR_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_VAR_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_VAR_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_VAR_YEAR, trackInfoYear);
        outState.putString(BUNDLE_VAR_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_VAR_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_VAR_PROGRESS_ACTION_PENDING, progressActionPending);
        outState.putBoolean(BUNDLE_VAR_REFRESH_ACTION_NEEDED, refreshActionNeeded);
        outState.putBoolean(BUNDLE_VAR_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_VAR_STATUS_TEXT, statusText);
    }

    /**
     * A swatch of -1 leaves the control-bar background unchanged. The tint always uses the accent
     * colour passed in, and applyToolbarColor treats -1 as a fallback to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, and sends the player-type
     * extra with the bind intent. Each of the three local receivers is registered only if none is
     * held, so repeated starts do not register twice; onStop unregisters and nulls them. The UI
     * refresh at the end does nothing until the service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent audioIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null,
                    this, com.mivorio.dev516441.app520548.AudioService.class);
            audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Radio134904_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null) {
            // progressRunnable may be posted on either view, so both queues are cleared.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1). With a playlist
     * it also saves the enum name of its playback state and its current index. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(APP_PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(APP_PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(APP_PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. If it does not, the request is
     * kept in progressActionPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressActionPending = pending;
    }

    /**
     * Collapses the refresh action view and drops any pending request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Hands the manager, through its static current playlist, a playlist that carries only the
     * folder, modes and id, along with the resource ids of the four arrays. SAVE_AFTER_EXPANDING
     * asks the manager to write the JSON file afterwards, and the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134904_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio134904/radio_playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio134904_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134904_track_files);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134904_track_titles);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134904_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134904_track_types);
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134904_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshAction();
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so this screen reflects
     * only its own playback. State changes set the title, buttons, time and blinking, then redraw
     * the list so the rows follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        final int noTrackId = R.string.no_track;
                        // On stop, a track title is cleared, but the no-track message is left in
                        // place.
                        if ((statusText != null) && !statusText.equals(getString(noTrackId))) {
                            setTitleText("");
                        }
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

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only if it was found earlier; the time text is updated in
                // either case.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                }else{
                    int progress = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. Text arriving while the service is
                // stopped is blanked, unless the no-track message is what is currently shown.
                if ((text == null) || (text.length() == 0)) {
                    int resId = R.string.no_track;
                    text = getString(resId);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line; a message-less error
                // changes nothing.
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, set repeat to OFF, apply the
     * standard shuffle mode, sync the playlist with the service and rebind the adapter. LOADED
     * also saves the playlist and restarts blinking if playback is paused; EXPANDED clears the
     * refresh progress. NOT_LOADED falls back to expanding the playlist from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: the service counts as playing this list
                // if it has no playlist or its playlist matches the old one.
                boolean isPlayingList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio134904_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio134904_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app520548.Radio134904.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is to remove the refresh progress.
                // valueOf throws for an unknown status name.
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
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

    /**
     * Creates the adapter on first use, passing this activity three times, and on later calls
     * swaps in the new playlist; then it restores the scroll position. An autoplay request is
     * carried out only when the service is stopped, or paused on some other playlist, and it is
     * used up whether or not it played. Without a connected service nothing is used up, and
     * onServiceConnected handles it later.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio134904));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // auto-play a requested track once the service and playlist are ready
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    boolean isPlayingList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Does nothing unless the service holds this screen's playlist. The now-playing text is
     * written only if the title view reference was dropped. The time shows the position, or 0:00
     * for a position of -1 or when there is no track.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String now = audioService.getNowPlayingText();
                        setTitleText(now);
                    }
                    int progress = audioService.getPosition();
                    String timeText = (progress != -1) ? TimeFormatter.format(progress) : "0:00";
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing earlier posts before posting again keeps a single chain of
                            // one-second ticks running.
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ticks once a second while playing. It reads the position, writes the seek bar and the time
     * text (0:00 when the position is -1), and reposts itself on the view it used; once playback
     * is no longer playing, it stops reposting.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Play gives the service this playlist and its current index, or 0 when there is no playlist.
     * Previous and next go to the service when it is playing this list; otherwise they only move
     * the local current index and redraw. Shuffle switches between the two modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", currentIndex);
                    audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF. Each tap cycles OFF to ONE_TRACK, to
                // ALL_TRACKS, and back to OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // toggles the visibility of the elapsed time while paused
    private Blinker blinkHandler = new Blinker(new Runnable() {

        // Each run flips the elapsed-time view between visible and invisible; blinkVisible holds
        // the visibility that the next run will apply.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect it takes the service from the binder's reference, refreshes the UI and restarts
     * blinking if playback is paused. If the service already holds a non-empty playlist that
     * matches this one, that object replaces the local playlist so both share the same state. If
     * the service has no playlist or an empty one, this screen's playlist is handed over; one that
     * does not match is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && (isPlayingPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if ((serviceList != null) && (serviceList.size() != 0)) {
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                            PlaylistAdapter adapter = (audioAdapter != null) ? (PlaylistAdapter) audioAdapter : null;
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // Handles a pending autoplay request or launch autoplay once, under the same
                    // stopped-or-paused-elsewhere rule as updateAdapter, and clears both flags.
                    boolean isPlayingList = playlist.matches(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file and calls mergeAndDelete with
     * this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134904_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceLoadTask = null;
        }
    };

    /**
     * Runs off the main thread to bring cache records in line with the files on disk and with what
     * the service is playing; owner must be set before execute. For each tracked row, the cached
     * flag is dropped when caching is off or the file is gone, and a DOWNLOADED record becomes
     * cached or NONE by the same test. With the service bound, queued rows are queued again when
     * auto-download is on, and PLAYING or STREAMING rows that are not current become STOPPED. The
     * current row is marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134904 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean updatedCache = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                final boolean prefCacheEnabled = CacheSettings.isCacheEnabled();
                final boolean prefDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is playing another list, an empty item is compared in place
                    // of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int maxItems = owner.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; (index < maxItems) && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // the cached file must still be there
                                    if (!prefCacheEnabled || !owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(url, false);
                                        updatedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!prefCacheEnabled || !owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    updatedCache = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (prefDownloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // stop items that are no longer playing
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        updatedCache = true;
                                    }
                                }
                            }
                            // Marks the current row even if the cache service does not track it
                            // yet.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedCache = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    int maxItems = owner.playlist.size();
                    for (int index = 0; (index < maxItems) && !isCancelled(); ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if ((!prefCacheEnabled || !owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(url, false);
                                    } else {
                                        // continue skips setting the change flag when the record
                                        // needed no update.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!prefCacheEnabled || !owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                } else {
                                    continue;
                                }
                                updatedCache = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return updatedCache;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws the list only if the task was not cancelled and some record changed.
            if (!isCancelled()) {
                boolean hasResult = (Boolean) result;
                if (hasResult) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
