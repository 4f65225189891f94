/*
 * An Android screen that shows a radio track list and drives an audio service from it. The screen
 * binds to AudioService and mirrors its state (title, elapsed time, play/pause buttons, paused
 * blinking) from local broadcasts. Those broadcast handlers act only while the service is playing
 * a playlist that matches this one. The list comes from Radio134879_PlaylistManager, which loads,
 * expands and saves it as a background service and hands the result over through a static getter.
 * A bound AudioCacheService is used for downloads when available, and an intent to that service is
 * used otherwise. Context menu actions cover track info, sharing, ringtone/notification/alarm
 * sounds, downloads and playback, and the ringtone actions first pass through a write-settings and
 * storage permission chain.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, so all row and button events come back to the methods
 * below.
 */
public class Radio134879 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /* Parent-related */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from a non -1 swatch in onToolbarSwatchReady and painted onto the music controls
     * background.
     */
    private int toolbarColor; // last-known toolbar color
    /**
     * A value of -1 means unset; onCreate then fills it from AppInfo.getAccentColor, and both
     * share paths pass it to AppInfo.getAppName for the fallback message.
     */
    int stationIconRes = -1;
    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListState and restoreListScroll to read and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The three buttons are looked up lazily and may stay null if the controls layout lacks them;
     * every use checks for null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Nulled in onStop and looked up again by resetProgress. While it is null, progressRunnable
     * and the position broadcast update only the time label.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. The blinker toggles its visibility while playback is
     * paused.
     */
    private TextView timeCurrentView;
    /**
     * A null value means "not looked up yet". updatePlaybackUi only pulls the now-playing text
     * from the service when this is null, so playTrack and onStop null it to force a title
     * refresh.
     */
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcast;

    /* Playlist and service */
    private PlayerType playerType = PlayerType.STREAM; // default to streaming
    /**
     * This screen's playlist. onServiceConnected replaces it with the service's own instance when
     * the two match, so both then share current index and state.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Most UI paths check it
     * for null because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * serviceBound tracks a live connection. serviceStarted is set as soon as bindService is
     * requested, so onStart does not bind twice while a connection is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * service consumes this flag, together with autoPlayTrack.
     */
    private boolean autoPlayPending; // true if we should autoplay when the playlist first loads
    private int autoPlayTrack = -1; // >= 0: play this one automatically instead of the default
    /**
     * True when the track list must be built by the playlist manager instead of directly from
     * resources. It is saved across recreation and gates the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;

    /* Permissions */
    private boolean canSetRingtone = false;
    /**
     * These flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. With ringtone, notification and alarm false, only share
     * and track info are offered.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Holds 1 (ringtone), 2 (notification) or 3 (alarm), or -1 when nothing is pending. The same
     * number is used as the runtime permission request code, so onRequestPermissionsResult can map
     * the answer back.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist index the pending ringtone-type action applies to, or -1. It is kept while the
     * user is away on the system settings screen.
     */
    private int pendingPermissionTrack = -1;
    private boolean showShareOption = true; // show share action on options menu?

    /* Audio caching */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop. While it is null, the activity is not
     * listening for playlist load or expand results.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only through cacheConnection. Every use checks for null and, where needed, falls back to
     * sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheConnectionTask cacheBinding;
    /**
     * A running cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /* Track info dialog */
    int trackInfoScrollY;
    /**
     * These texts feed dialog 2 in onPrepareDialog and are written to the saved state, so the
     * track info dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; it stays
     * null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * The running track info lookup. Cancelling the progress dialog or onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * A non-null value also marks a lookup in progress across recreation: it is saved as a
     * parcelable, and onCreate then treats track info as pending.
     */
    AudioItem trackInfoItem;   // item we're currently getting track info for
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled; it is saved and
     * restored with the instance state.
     */
    boolean trackInfoShowing;
    /**
     * isNewHtml treats a uri equal to this value as already seen, and dialog 3 then shows empty
     * metadata instead of starting a MetadataTask. It is volatile so a write made on another
     * thread is visible here, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /* Activity state */
    private boolean retainingConfig;
    /**
     * Null when the menu has not been created yet or the refresh item was removed;
     * startProgressSpinner and stopProgressSpinner check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner was requested but could not be shown yet. onCreateOptionsMenu starts it
     * once the refresh item exists, and the flag survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * The display rotation recorded in onCreate.
     */
    private int screenRotation = -1;
    /**
     * One reused Toast, so rapid messages replace each other instead of queueing up.
     */
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. It is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /* Icon colors */
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Recomputed by applyThemeColor as the toolbar theme's secondary color for the current icon
     * color, falling back to the icon color itself.
     */
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * The blink phase: true means the next blinker tick makes the time label visible, and false
     * means it hides the label.
     */
    private boolean blinkOn = false;

    /* Handlers */
    private final Handler handler = new Handler();

    /*********************************************************************************
     *
     *                                   Service Connections
     *
     *********************************************************************************/

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs once binding completes. It first syncs the UI, then reconciles which playlist
        // object the service and the activity share, and finally performs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iservice) {
            // The binder is a ServiceBinder carrying a reference to the service, so methods can be
            // called on it directly instead of through intents.
            audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before any playlist adoption; updatePlaybackUi itself does
            // nothing unless the service is already on a matching playlist.
            updatePlaybackUi();

            // Restarts the paused-state blinking when the screen comes back while this playlist is
            // paused.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // If the service has no tracks, it takes this playlist but does not start playing
                // on its own.
                if (null == currentPlaylist || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Computed after the adoption above, so it reflects the playlist the service now
                // holds.
                boolean sameAsObj = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on some other
                // playlist. A paused track of this playlist is never restarted. Example:
                // autoPlayTrack = 2 while the service is paused on this list gives no play, but
                // both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsObj)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsObj)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the cache is pointed at "audio_cache.dat" first and then
     * this screen's own cache file is merged into it. The order matters so the merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iservice) {
            cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134879_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBinding lets a later bind attempt start afresh.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /* Toggles the elapsed time display on and off while paused */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the label between visible and invisible; the tick is skipped while the
        // label has not been looked up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service is
     * playing, so polling ends on its own after a pause or stop. The seek bar is used as the host
     * view when present, and the time label otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A value of -1 from getPosition means no known position, so the label shows
                    // 0:00. SeekBar clamps the progress value into its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // This path runs when the seek bar is absent and only the time label is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The allowed parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported to analytics is the same string resource used for the toolbar title
        // in onCreate.
        return getString(R.string.Radio134879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // onCreate expects this layout to contain the recycler, the music_controls stub and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    /***
     * Determine whether it's possible to navigate to the parent activity.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker, passing the key "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Uses Playlist.matches rather than identity, so a freshly loaded copy of the same playlist
     * still counts. Most UI updates driven by the service are gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Setting a ringtone requires external storage in the MEDIA_MOUNTED state; setRingtoneFromItem
     * checks this first.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Check if the device has telephony functionality (i.e., can make/receive phone calls).
     *
     * @return true if a phone type is reported, or if no TelephonyManager is available
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The second step of the ringtone chain, after write-settings access. If
     * WRITE_EXTERNAL_STORAGE is missing, it optionally shows a rationale and then requests the
     * permission with the action type as the request code. If the permission is already granted,
     * it sets the sound at once.
     */
    private void requestRingtonePermission(final int type, final int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // showConfirmDialog wires both buttons to this listener, so only
                                // the positive button proceeds; any other button clears the
                                // pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1, 2 or 3);
                                        // onRequestPermissionsResult maps it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio134879.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = pendingPermissionTrack = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps action type 1, 2 or 3 to RingtoneManager's ringtone, notification or alarm
            // type; any other value does nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending values are cleared once the sound is handed off, so a later settings
            // result cannot replay it.
            pendingPermissionRequest = pendingPermissionTrack = -1;
        }
    }

    /**
     * The first step of the chain when the app cannot write system settings. It asks for
     * confirmation and then opens the system write-settings screen with request code 50. The
     * pending type and track stay stored so onActivityResult can continue the chain.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app's own package, so the settings
                                // screen opens on its entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission. An empty grantResults array (a
     * cancelled request) or a denial simply skips the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, including codes passed to the superclass.
        pendingPermissionRequest = pendingPermissionTrack = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. Access is checked again because the
     * user may not have granted it; if granted, the chain continues to the storage permission step
     * with the saved type and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: // manage write settings request
                if (canWriteSettings()) {
                    // Both values must still be set; a cancelled dialog may already have cleared
                    // them.
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null or empty message is ignored, and the single Toast is created on first use and then
     * reused.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The mode is applied to our playlist and to the service's playlist (possibly the same
     * object), so playback follows it at once. It is also persisted as "PLAYLIST_MODE", and the
     * toast appears only when a message is passed.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service's repeat mode is changed through setRepeatMode rather than a field write. The
     * mode is then stored on our playlist and persisted as "REPEAT_MODE".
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*********************************************************************************
     *
     *                                   Receivers
     *
     *********************************************************************************/

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results. LOADED and EXPANDED install the manager's
         * current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR with
         * status ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Taken before the playlist field is replaced, because afterwards the comparison
                // would be against the new list. True when the service has no playlist or a
                // matching one, and then the service gets the new instance too.
                boolean wasPlayingThis = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // A newly installed playlist always starts with repeat off and the mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the loaded list through a static accessor; a null value
                // leaves the current playlist in place.
                Playlist p = Radio134879_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Radio134879.this.playlist = p;
                    Radio134879.this.playlist.repeatMode = repeatMode;
                    Radio134879.this.playlist.shuffleMode = shuffleMode;
                    // Syncing before the view refresh carries the service's current track index
                    // into the new list before the adapter shows it.
                    syncWithServicePlaylist(Radio134879.this.playlist);
                    refreshPlaylistView();
                    // Only the LOADED path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so one is built by expansion, which also starts
                // the spinner.
                startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThis = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio134879_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Radio134879.this.playlist = p;
                    Radio134879.this.playlist.repeatMode = repeatMode;
                    Radio134879.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Radio134879.this.playlist);
                    refreshPlaylistView();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Reached whether or not a playlist came back, so the spinner never stays on after
                // an expansion.
                stopProgressSpinner();
            } else if ("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException otherwise.
                String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopProgressSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored unless the service is playing a playlist that matches this one,
            // so another screen's playback does not change this UI.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String playStateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on a missing or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playStateName);
                switch (state) {
                    // The pause button appears and the time resets to 0:00 as soon as a track
                    // starts preparing, before audio is heard.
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
                    // After a stop the title is blanked, unless it already shows the no_track
                    // placeholder, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the one-second position polling for the new
                    // playing state.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blinking elapsed time signals the paused state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every row is redrawn so that the adapter reflects the new playback state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra is treated as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. While stopped, any other text is
                // blanked instead, matching the Stopped handling above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Error messages from the service take the place of the track title.
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*********************************************************************************
     *
     *                             TrackClickListener
     *
     *********************************************************************************/

    @Override
    public final void onTrackClick(int index) {
        // A negative index from the adapter is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*********************************************************************************
     *
     *                             ContextMenuListener
     *
     *********************************************************************************/

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // The group id encodes the action and the item id carries the track index;
        // onContextItemSelected decodes both. An invalid index produces an empty menu.
        if (null != playlist && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (null != item) {
                // Track info is offered only when the row has an item; otherwise a generic header
                // is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report telephony.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the item id as the track index and the group id as the action. Groups 1 to 3 start
     * the permission chain, 4 shares, 6 shows track info, and 11 to 19 handle downloads and
     * playback; anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // The chain is: write-settings access first, then storage permission, then
                    // setRingtoneFromItem. Each step resumes from the pending fields.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2: // notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3: // alarm sound
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case 4: // share
                    if (canShare) {
                        Intent intent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (null != audioItem) {
                                String message = describeTrack(audioItem);
                                // When the description comes back empty, a message naming the app
                                // is shared instead.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, stationIconRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog for that dialog starts the lookup for that item.
                            showDialog(3); // getting info
                        }
                    }
                    return true;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // from being matched as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = audioItem.title;
                            // The play intent packs the track index with player type 3, the
                            // playlist id, the manager's action prefix, the title and a
                            // PendingIntent that loads Radio134879_playlist.json, all handed to
                            // the cache to fire after the download.
                            Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio134879_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio134879_PlaylistManager.createLoadIntent(this,
                                    "Radio134879_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingPlay != null) {
                                // With the cache service bound the call is direct; otherwise an
                                // equivalent DOWNLOAD intent with AUTOPLAY and the play
                                // PendingIntent is sent to it.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12: // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The same split between bound and unbound: the bound service queues
                            // the download, while the unbound path sends a DOWNLOAD intent with
                            // AUTOPLAY false.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                case 13: // cancel download
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                case 14:
                case 15: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // pause
                    // A pause is sent only when this row is the service's current track on a
                    // matching playlist.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                case 17: // stop
                    // A stop is gated like pause, by a matching playlist and this row being the
                    // current track.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                case 18: // remove
                    if (null != audioService && null != playlist) {
                        boolean anyChanges = false;
                        // For the current track the service position is reset as well as the cache
                        // progress. For other rows only the cache progress is reset, which needs
                        // the bound cache. The list is redrawn only if something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            anyChanges = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            anyChanges = true;
                        }
                        if (anyChanges) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19: // delete file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting works with or without a bound cache: directly when bound,
                            // or through a DELETE intent otherwise.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    return true;

                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /*********************************************************************************
     *
     *                               UI: Menu handlers
     *
     *********************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are inflated and then trimmed according to showShareOption and needRefresh
        // before the superclass finishes the menu.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareOption) {
            // The share item is pinned to the action bar with a share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh makes sense. A spinner requested before the
        // menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startProgressSpinner();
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
     * Items left with handled false, including the shuffle entries and repeat entries when there
     * is no playlist, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the expansion, so restoreListScroll can
                // return to it when the new list arrives.
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                handled = true;
                String shareText = "";
                // The share text prefers the service's now-playing text plus a remote uri, then a
                // description of this playlist's current item, and finally a message naming the
                // app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, stationIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /*********************************************************************************
     *
     *                                 Lifecycle Interceptors
     *
     *********************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup, onCreate inflates the controls, wires the buttons and list,
        // restores track-info and refresh state, decides on auto-play and obtains a playlist
        // through the manager or directly from resources.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134879_activity_title);
        // The controls stub is filled with radio_controls. -1 is View.NO_ID, so the inflated root
        // keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, so views coming from
        // radio_controls can be found.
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
        // The recycler is assumed to exist; the later unguarded calls to getAdapter depend on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIconRes == -1) {
            stationIconRes = AppInfo.getAccentColor(this);
        }
        boolean trackInfoPending;
        // Track info counts as pending when the dialog was showing or a lookup item was saved;
        // this choice affects the load max age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play happens only on a fresh launch that did not come from the notification.
        // Example: after a rotation savedInstanceState is non-null, so nothing auto-plays.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is requested with LOAD and a non-expandable
        // one is built here from the resource arrays.
        if (!Radio134879_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134879_track_types,
                    R.array.Radio134879_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86400000 ms (24 hours) normally, and 0 while a track info dialog
                // is showing or pending.
                long maxAge = !trackInfoShowing && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.action.LOAD",
                        null, this, Radio134879_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                        "Radio134879_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // The resource-built playlist gets the class name as its id, along with automatic
                // source, the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134879/radio_playlist_12";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio134879_track_files,
                        R.array.Radio134879_track_titles,
                        R.array.Radio134879_track_descriptions,
                        R.array.Radio134879_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still records whether the list is
            // expandable, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio134879_track_types,
                        R.array.Radio134879_track_files);
            }
            if (Radio134879_PlaylistManager.isExpanding(this)) {
                startProgressSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyThemeColor derive the icon color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same ad container used in onCreate is loaded again when a delayed ad load is
        // triggered.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback snapshot are saved on every pause, so they survive a
        // process death.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is kept.
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to audio service.  */
        if (!serviceBound && !serviceStarted) {
            // The service is bound with player type 3 using BIND_AUTO_CREATE, so the bind itself
            // creates the service if needed.
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, so repeated onStart calls
        // never register twice; onStop unregisters them and nulls the fields.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the UI in line with a service that may already be bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio134879_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceStarted is reset so the next onStart binds again.
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // These views are looked up again on next use, which also makes updatePlaybackUi refresh
        // the title.
        trackTitleView = null;
        seekBar = null;
        stopProgressSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before super.onDestroy so it does not report back to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // A swatch of -1 means none was found: the controls keep their background, but the icon
        // color is still applied, and an icon color of -1 derives it from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(iconColor);
    }

    /*********************************************************************************
     *
     *                            Service UI: Helpers
     *
     *********************************************************************************/

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can be saved and compared
        // later.
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        // The label is looked up on first use; if the layout lacks it, the text is dropped.
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(time);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            // The blinker reference is null-checked here, though this class always initializes it.
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping the blink also forces the label visible, so it is not left hidden mid-phase;
        // nothing happens if the label was never looked up.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again here because onStop nulls it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /***
     * Shows the current playlist in the track list and starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        // The adapter is created on first use and rebound afterwards, then the saved scroll is
        // restored. Pending auto-play follows the same rules as onServiceConnected. If the service
        // is not bound yet, the flags stay set for onServiceConnected.
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio134879));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsObj = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsObj)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play there is nothing to clear, so the method returns here.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsObj = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsObj)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // This named preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
        // getPreferences, which stores the list scroll and playback snapshot.
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Supplies the shuffle mode given to newly loaded, expanded or built playlists.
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

    private boolean isNewHtml(String html) {
        // A null uri never counts as new; any other uri counts as new unless it equals
        // lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // The name is resolved to a path by the cache service; the result is false when the cache
        // is unbound or the name is null or empty.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void applyThemeColor(int color) {
        // With -1 the icon color becomes the text color of the toolbar theme, if that attribute
        // resolves; otherwise the previous color stays. The accent is then the theme's secondary
        // color, and the play, pause and stop icons and both labels are tinted.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarIconColor = color;
            }
        } else {
            toolbarIconColor = color;
        }
        toolbarAccentColor = toolbarIconColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.action.SAVE", null,
                this, Radio134879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134879_playlist.json");
        // The playlist is handed over through the static setter before the SAVE intent is sent, so
        // the manager saves this exact list.
        Radio134879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startProgressSpinner() {
        // If the refresh item is missing, refreshSpinning is set so onCreateOptionsMenu starts the
        // spinner later; on success the flag is cleared.
        boolean failure;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            failure = false;
        } else {
            failure = true;
        }
        refreshSpinning = failure;
    }

    private void stopProgressSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so no deferred spinner starts later.
        refreshSpinning = false;
    }

    private void startPlaylistExpand() {
        // An empty skeleton playlist with folder, source, modes and id is set as the manager's
        // current list. The intent names the resource arrays to fill it from and asks for a save
        // afterwards, and a PLAYLIST_EXPANDED or ERROR broadcast ends the spinner.
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134879.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134879_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134879/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio134879_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio134879_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio134879_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio134879_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio134879_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134879_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressSpinner();
    }

    /**
     * Keeps the service's current track when a reloaded copy of its playlist replaces it.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both receiver paths assign the playlist field before calling this method, so the equals
        // check asks whether the service already holds this very object.
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.ensureInitialized();
                if (!playing.equals((Object) playlist)) {
                    // A service playing some unrelated playlist is left alone and does not receive
                    // the new list.
                    if (!playing.matches(newPlaylist)) {
                        return;
                    }
                    // The index comes from the service's list. If that slot does not hold the
                    // service's current item, the item is found in the new list by equality first
                    // and then by uri. Example: if the item now sits at 4 instead of 3, index 4
                    // becomes current.
                    int index = playing.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            playing.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, so the UI and saved snapshot
                // agree with it.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so the new list is installed
            // there too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /***
     * Scrolls the track list to the position saved by saveListState().
     */
    private void restoreListScroll() {
        // Defaults to row 0 when nothing has been saved yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveListState() {
        if (null != layoutManager) {
            // NO_POSITION (-1), as with an empty or unlaid list, is stored as row 0. The playback
            // state and current index are stored alongside it.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", topIndex);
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
     * Creates a message to share that describes a track.
     *
     * @param item Track to describe
     * @return Message describing the track
     */
    private String describeTrack(AudioItem item) {
        // The result is always wrapped in the listening_to string. Example: title "Song", album
        // "A", no artist, year "1999" gives "Song (A, 1999)", with the uri appended after a space
        // for remote items. With no title only the uri is used, and a null item yields an empty
        // argument.
        String trackTitle = "";

        if (item != null) {
            trackTitle = item.title;
            if (null != trackTitle && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumExists = null != album && album.length() > 0;
                boolean artistExists = null != artist && artist.length() > 0;
                boolean yearExists = null != year && year.length() > 0;

                if (albumExists || artistExists || yearExists) {
                    trackTitle += " (";
                    if (albumExists) {
                        trackTitle += album;
                        if (artistExists) {
                            trackTitle += ", " + artist;
                            if (yearExists) {
                                trackTitle += ", " + year;
                            }
                        } else if (yearExists) {
                            trackTitle += ", " + year;
                        }
                    } else if (artistExists) {
                        trackTitle += artist;
                        if (yearExists) {
                            trackTitle += ", " + year;
                        }
                    } else if (yearExists) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                trackTitle = "";
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /***
     * Syncs the title, elapsed time and play/pause buttons with the service when it is playing
     * this playlist.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service is on a matching playlist. The title is pulled from the
        // service only when the title view is not cached.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && null != timeCurrentView) {
                    // Removing before posting keeps a single polling chain even when this method
                    // is called repeatedly.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private String ringtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClicked, DialogInterface.OnCancelListener cancelled) {
        // Both buttons call okClicked, which tells them apart by the which argument; back or an
        // outside tap calls cancelled.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClicked)
                .setNegativeButton(android.R.string.cancel, okClicked)
                .setOnCancelListener(cancelled)
                .create()
                .show();
    }

    /*********************************************************************************
     *
     *                                 Playback control
     *
     *********************************************************************************/

    private void setRingtoneFromItem(int albumPosition, int type) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and a ringtone only with telephony. Any failure shows a toast, and success hands the
        // item, folder and type to SetRingtoneService.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(albumPosition) ?
                        playlist.getItem(albumPosition) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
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
        }
    }

    private void playTrack(int index) {
        // The index is set even when no service is bound, so a later Play press starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, which is bound to the same playlist; without an item
        // or a service nothing is sent.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (null != audioItem && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached view makes updatePlaybackUi fetch the new title.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind, and the UI is
            // synced in onServiceConnected instead.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /*********************************************************************************
     *
     *                              Track info rigamarole
     *
     *********************************************************************************/

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup for
        // trackInfoItem, and its result later opens dialog 2.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional field has a heading, a divider line and a text view that are shown or
            // hidden together depending on whether its value is non-empty.
            case 2: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // content; trackInfoScrollY is 0 for a fresh dialog and the saved
                                // offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // The lookup kind depends on the item. A live stream gets a MetadataTask, unless its
            // uri equals lastBadHtml, which shows empty metadata. An asset gets an
            // AssetTrackInfoTask on its file descriptor, and anything else gets a StreamInfoTask.
            case 3: {
                AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            Radio134879MetadataListener callback = new Radio134879MetadataListener(this, audioItem);
                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        Radio134879TrackInfoListener callback = new Radio134879TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            infoTask = task;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder and uri joined by a slash,
                                // for example "music" and "a.mp3" giving "music/a.mp3", or the
                                // bare uri when there is no folder.
                                String filePath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio134879TrackInfoWithoutTags(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, a failure result is posted to the handler.
                    if (handler != null) {
                        handler.post(new Radio134879TrackInfoFailure(this));
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Dismissing with OK or cancelling clears the showing flag, so the
                                // dialog is not restored after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes dialog 3, so the next
                        // showDialog(3) builds it anew and prepares a fresh lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // The lookup state is cleared at once, and the UI work is posted to the main handler, so
        // this method may be called from a background callback.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, the fields are filled and the scroll is
                    // reset before dialog 2 opens; onPrepareDialog then reads the new fields.
                    removeDialog(3); // getting info
                    setTrackInfoFromMetadata(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfoFromMetadata(AudioItem item, TrackMetadata info) {
        String shoutcastInfo;
        // TrackMetadata.empty() is compared by identity, so only that shared instance counts as no
        // metadata.
        if (info != null && info != TrackMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators, for example "Station",
            // a blank line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + crlf + crlf + info.getSongTitle() :
                    item.title;
            shoutcastInfo = getString(
                    info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here, so those sections stay hidden in dialog
        // 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reconciles cache entries with the files on disk and with playback state on a background
     * thread, reading everything through the radio field. It returns whether any entry changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio134879 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = radio.playlist;
            boolean anyChanges = false;
            if (current != null && radio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // Without a matching playlist, AudioItem.empty() stands in for the current
                    // item, so isSameAs never marks a row as current.
                    boolean isCurrentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = radio.playlist.size();
                    // The loop checks isCancelled on every item, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentAudioItem);
                            if (radio.cacheService.isTracked(filePath)) {
                                CacheItem cacheItem = radio.cacheService.getItem(filePath);
                                // A cached flag whose file is gone, or with caching disabled, is
                                // cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setItemFlag(filePath, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        radio.cacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, queued items are resubmitted.
                                // Entries still marked playing or streaming that are no longer
                                // current are set to STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    radio.cacheService.setItemState(filePath, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemState(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemState(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanges = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemState(filePath, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file and flag reconciliation above is
                    // performed.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (radio.cacheService.isTracked(filePath)) {
                                CacheItem cacheItem = radio.cacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setItemFlag(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        radio.cacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return anyChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; the list is redrawn only if
            // the task was not cancelled and something changed.
            Boolean anyChanges = (Boolean) result;
            if (!isCancelled() && anyChanges && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service plays a matching playlist; otherwise the
        // play button shows.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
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
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the mode from the
                // playlist or from getPlaylistMode when there is none.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing
                // playlist or mode counts as OFF. For example, a press from ONE_TRACK selects
                // ALL_TRACKS and shows the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }
}
