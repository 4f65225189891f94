/*
 * Runs a playlist screen for audio items, including live streams: it builds or loads a playlist,
 * shows it in a RecyclerView, and drives playback through a bound AudioService. Commands go to the
 * service as action intents. The service's local broadcasts come back to update the title, elapsed
 * time and play/pause buttons. onStart binds the player service and registers three
 * LocalBroadcastManager receivers, and onStop unbinds and unregisters them. Loading and expanding
 * the playlist happen in Radio134933_PlaylistManager, whose broadcasts replace the activity's
 * playlist and push it into the service when the two match. Auto-play, the track-info dialogs and
 * the ringtone, notification and alarm flow each span several callbacks, coordinated through
 * fields such as autoPlayPending, pendingTrackItem and pendingRequestCode.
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
import android.content.DialogInterface.OnCancelListener;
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

import com.mivorio.dev516441.app520548.Playlist.RepeatMode;
import com.mivorio.dev516441.app520548.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons. It also serves as the adapter's
 * track-click and context-menu listener, so row taps arrive in onTrackClick and long-press menus
 * in onCreateTrackContextMenu.
 */
public class Radio134933 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The control buttons and text views below are looked up with findViewById on first use and
     * then cached, so each is only non-null once its layout exists.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * timeCurrentView is shown and hidden by titleBlinker, and it also hosts the once-a-second
     * progressUpdater callbacks that onStop removes.
     */
    private TextView timeCurrentView;
    /**
     * trackTitleView is set back to null by playTrackAt and onStop. The next updatePlaybackUi then
     * sees it as null and pushes the service's now-playing text again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Holds the last text passed to setTrackTitle. It is saved and restored across recreation, and
     * it is compared with the no_track string to decide whether a Stopped or now-playing broadcast
     * should blank the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means no such request.
     * It is consumed once, by whichever of onServiceConnected or refreshPlaylistView first runs
     * with both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set only on a fresh launch (no saved state) that did not come from a notification. It asks
     * for track 0 to be played once the playlist and the service are both ready and the service is
     * idle.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the playlist comes from resource arrays that Playlist.isExpandable accepts. It
     * decides between loading through the playlist manager and building the playlist in place, and
     * whether onStop saves it. All three flags here go into the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested while no refresh menu item existed yet.
     * onCreateOptionsMenu then shows it once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Keeps or removes the refresh menu item when the options menu is inflated.
     */
    private boolean needRefreshAction;

    /**
     * onStop cancels this background cache task and clears it, if one is set.
     */
    private Radio134933.CacheSyncTask trackInfoTask;

    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * -1 means not resolved yet; onCreate replaces it with AppInfo.getAccentColor. The value is
     * then passed to AppInfo.getAppName for the fallback share text.
     */
    int accentColor=-1;
    private CacheConnectionTask pendingWork;
    /**
     * These two fields carry one sound-setting request across the permission dialogs, the
     * write-settings screen and the permission result callback. -1 in either means nothing is
     * pending, and every exit path resets both.
     */
    private int pendingRequestCode=-1;
    private int pendingTrackIndex=-1;
    private static boolean debugEnabled = true;
    /**
     * Refreshed from PodcastPreferences.getPlayerType at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * One Toast instance is reused by showToast, so quick repeated messages update the same toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    private int themeColor=0xDFFFFFFF;
    private int secondaryThemeColor=0xDFFFFFFF;
    private int toolbarColor;
    /**
     * These switches gate two things: which entries onCreateTrackContextMenu adds, and whether
     * onContextItemSelected acts on them. With the values shown, the ringtone, notification and
     * alarm entries are neither added nor handled.
     */
    private boolean ringtoneEnabled=false;
    private boolean notificationSoundEnabled=false;
    private boolean alarmSoundEnabled=false;
    private boolean shareEnabled=true;
    /**
     * True while the track-info dialog is showing. It is saved so a recreated activity can restore
     * the dialog text and scroll position, and the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    private boolean shareMenuVisible=true;
    /**
     * Flipped by each run of the titleBlinker runnable, so consecutive runs alternate the time
     * view between visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    // Audio Player Binding
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so neither onStart nor
     * playTrackAt starts a second bind. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Created with the no-argument constructor, so posted runnables run on the thread that
     * constructed the activity. The track-info dialogs are shown and removed through it.
     */
    private final Handler handler = new Handler();

    // Receiver Related Fields
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field. That null check prevents duplicate registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The runnable toggles timeCurrentView between VISIBLE and INVISIBLE each time Blinker runs
     * it, and does nothing before that view has been found.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Root view of the DIALOG_TRACK_INFO layout, inflated in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track-info dialog. setTrackInfo fills them,
     * onSaveInstanceState stores them, and onCreate reads them back so the dialog content survives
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
     * The item whose info is being fetched while DIALOG_WAIT is showing. It is saved as a
     * Parcelable so a recreated activity can resume the lookup, and it is cleared when the loader
     * finishes or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. The wait dialog's cancel listener cancels it with interrupt
     * allowed.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * hasNewPageHtml compares stream URIs against this value, and it is kept in the saved state.
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadPageHtml;

    /**
     * Connection for the cache service. On connect it stores the service instance and marks it
     * bound; on disconnect it clears the flag and drops pendingWork.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134933_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingWork = null;
        }
    };

    /**
     * Builds the share text for one item as "title (artist, album, year)", leaving out empty
     * parts. For example, title "Song", artist "A" and year "1999" with no album give "Song (A,
     * 1999)". A remote item also gets its URI appended after a space.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title such as "Song" stays "Song". The nested branches
                // place the ", " separators only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                // Only items that report isRemote get the URI appended. Local assets are shared by
                // title alone.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }

        }
        // The text, even when empty, is always wrapped in the listening_to format string, so
        // callers get the formatted resource rather than the bare text.
        return getString(R.string.listening_to,nowPlaying);
    }

    /**
     * Last step before changing a system sound: it makes sure write-external-storage permission is
     * held. If it is, setAsSound runs at once. Otherwise the request finishes asynchronously in
     * onRequestPermissionsResult, which reads the pending fields stored here.
     */
    private void requestRingtonePermission(int targetRequestCode,int trackIndex) {
        pendingRequestCode = targetRequestCode;
        pendingTrackIndex = trackIndex;
        // If the permission is missing, the code either shows a rationale dialog first or asks
        // directly, depending on shouldShowRequestPermissionRationale.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission for external storage (needed to copy asset to file)
            // Need to request it first;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*  -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to set the ringtone
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode is used as the request code so that
                                        // onRequestPermissionsResult dispatches on the same
                                        // ringtone, notification or alarm code.
                                        ActivityCompat.requestPermissions(
                                                Radio134933.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or dismissing the rationale dialog abandons
                                        // the request, so both pending fields return to -1.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        targetRequestCode);
            }
        } else {
            // The permission is already held, so the sound is set right away for the given track.
            // The pending fields are then cleared, because no callback will follow.
            switch (targetRequestCode) {
                case REQUEST_CODE_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM_SOUND: {
                    setAsSound(trackIndex,RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Request system write settings permission if we don't have it
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package: URI opens the write-settings screen for this app.
                                // The result comes back with REQUEST_CODE_WRITE_SETTINGS, and
                                // onActivityResult re-checks canWriteSettings there instead of
                                // trusting the result code.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a short toast only for non-empty messages. It creates the shared instance on first use
     * and afterwards just swaps its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast  != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time text with one colour. It also
     * computes secondaryThemeColor from the toolbar theme.
     */
    private void applyThemeColor(int tintColor){
        TextView tv;

        // Color.WHITE is treated as "use the toolbar theme's text colour" when the toolbar_theme
        // attribute resolves. If it does not resolve, themeColor keeps its previous value and the
        // white argument itself is not stored.
        if (tintColor == Color.WHITE){
            int themeId=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId!=0){
                tintColor=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,themeId));
                themeColor=tintColor;
            }
        }
        else {
            themeColor=tintColor;
        }
        // The secondary colour defaults to themeColor and is replaced by
        // ThemeUtils.getSecondaryColor only when a toolbar theme exists.
        secondaryThemeColor=themeColor;
        int themeId=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId!=0){
            secondaryThemeColor=ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,themeId),themeColor);
        }

        // Missing views are skipped, so this can run before or after the controls stub is
        // inflated.
        ImageView iv=(ImageView)findViewById(R.id.play);
        if (iv!=null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        iv=(ImageView)findViewById(R.id.pause);
        if (iv!=null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        tv=(TextView) findViewById(R.id.track_title);
        if (tv!=null) tv.setTextColor(themeColor);
        tv=(TextView) findViewById(R.id.time_current);
        if (tv!=null) tv.setTextColor(themeColor);

        iv=(ImageView)findViewById(R.id.stop);
        if (iv!=null) iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Permission request codes. Their values 1–3 coincide with the MENU_GROUP_CONTEXT_MENU
     * ringtone, notification and alarm group ids, while the write-settings request uses a separate
     * code, 50.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Starts SetRingtoneService for the chosen track after checks that each end with a toast on
     * failure. External storage must be mounted, a playlist and a valid index must exist, the item
     * must not be a live stream, and a ringtone also needs telephony.
     */
    private void setAsSound(int trackIndex,int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item;

            if (playlist != null) {
                item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused, and the message names the sound type through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()){
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // are still allowed on devices whose phone type is NONE.
                        if (!isTelephonyAvailable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type as extras, and does the copying and setting.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use and ignores the call if the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView==null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView!=null) timeCurrentView.setText(text);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the argument is true and the
     * service is playing this activity's playlist, so a service busy with another playlist leaves
     * play visible.
     */
    private void updatePlayPauseButtons(boolean animate) {
        // Both conditions must hold. For example, updatePlayPauseButtons(true) while the service
        // plays a different playlist still shows play.
        boolean playing = animate && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton!=null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton!=null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays one track by index. It moves the playlist cursor, hands the playlist to the service,
     * and sends a play intent carrying TRACK_INDEX. Nothing is sent when the service is not
     * connected yet or the adapter has no item at that index.
     */
    private void playTrackAt(int index) {
        if (playlist!=null) playlist.setCurrentIndex(index);
        // The item is read through the adapter, so the call depends on refreshPlaylistView having
        // installed one.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter!=null? adapter.getItem(index) : null);
        if (item!=null && audioService!=null){
            audioService.setPlaylist(playlist);
            // The service's player type is set to 3, the same value this activity sends as the
            // PLAYER_TYPE extra elsewhere.
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Only action and component needs to be set explicitly.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // startService delivers the command whether or not the activity is bound. Binding only
            // gives direct access to the service object.
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX",index);
            startService(intent);

            // Dropping the cached title view lets the next updatePlaybackUi find it null and write
            // the new now-playing text.
            trackTitleView = null;
            // If not bound yet, the same intent is used to bind, and onServiceConnected refreshes
            // the UI. If already bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so the value still
     * reaches the saved instance state.
     */
    private void setTrackTitle(String title) {
        statusText=title;
        if (trackTitleView==null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView!=null){
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Only RINGTONE, NOTIFICATION
     * and ALARM are accepted.
     */
    private String getSoundTypeName(int soundType){
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId=R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId=R.string.alarm_sound;
                break;
            }
            default: {
                // Any other type throws IllegalArgumentException, so callers must pass one of the
                // three constants.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
        return getString(resId);
    }

    /**
     * Evaluates to "radio_event": "Radio" lowercased is "radio", and the suffix is appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called by the adapter when a row is tapped; it starts playback of that row.
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id, so
     * onContextItemSelected reads the track index back with getItemId and tells the actions apart
     * by group id.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item!=null) {
                contextMenu.setHeaderTitle(item.title);
                // The track-info entry appears only when the item exists. A null item still gets a
                // generic header and the other entries.
                contextMenu.add(MENU_GROUP_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && isTelephonyAvailable())
                contextMenu.add(MENU_GROUP_CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                contextMenu.add(MENU_GROUP_CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                contextMenu.add(MENU_GROUP_CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(MENU_GROUP_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    // This runnable is posted to update the elapsed time.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar and time text from the service position. It re-posts itself
            // every 1000 ms while the service reports playing, so the loop ends by itself once
            // playback stops.
            if (audioService!=null){
                int elapsed;

                if (seekBar!=null){
                    elapsed=audioService.getPosition();
                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if (elapsed!=-1) {
                        seekBar.setProgress(elapsed);
                        setTimeText(TimeFormatter.format(elapsed));
                    }
                    else {
                        seekBar.setProgress(elapsed);
                        setTimeText("0:00");
                    }

                    // The seek bar is used as the posting view when present; otherwise
                    // timeCurrentView is. onStop removes the callback from both.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    elapsed=audioService.getPosition();
                    if (elapsed!=-1) {
                        setTimeText(TimeFormatter.format(elapsed));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // we've bound to LocalService, cast the IBinder and get LocalService instance
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // Runs after the bind from onStart or playTrackAt succeeds. It reconciles the
            // activity's and the service's playlists, refreshes the controls and, when requested,
            // starts auto-play.
            serviceBound = true;
            updatePlaybackUi();

            if (audioService !=null) {
                // Pausing on this playlist stops the blinking time view, matching what the Paused
                // broadcast does.
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (titleBlinker != null) titleBlinker.stop();
                }
            }

            // The reconciliation needs both objects. If the playlist has not loaded yet,
            // refreshPlaylistView runs the same auto-play step later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is simply replaced by the activity's,
                // without autostart.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // audioService playlist is empty; copy ours into it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the playlists match, the activity adopts the service's instance so both
                    // share one object with the service's current index and state. The adapter is
                    // then pointed at it.
                    if (playlist.matches(servicePlaylist)) {
                        // If they're the same, set ours to theirs so we can use any
                        // track information we have.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // idle is true when the service is stopped, or when it is paused on a playlist
                // other than this one. A service paused on this same playlist, or playing
                // anything, is never interrupted.
                boolean playlistSynced = playlist.matches(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlistSynced);
                // An explicit AutoPlayTrack index takes priority over the generic track-0
                // auto-play. Both flags are cleared even when the service was not idle, so
                // auto-play is tried only once.
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (idle) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this,"material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Radio134933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Handles the return from the write-settings screen. If the grant is now present and a request
     * is pending, it continues into the storage-permission step; otherwise it drops the pending
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both pending fields must be set, because requestWriteSettingsPermission
                    // stored them before leaving the activity.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Playback commands are sent as intents to the
     * bound service's class, so each branch needs audioService first.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int vId = v.getId();

        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index. Index 0 is used when there is no playlist.
        if (vId == R.id.play) {
            // Play button
            if (audioService!=null){
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE",3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (vId == R.id.pause) {
            // Pause button
            if (audioService!=null){
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (vId == R.id.stop) {
            // Stop button
            if (audioService!=null){
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (vId == R.id.prev) {
            // While the service plays this playlist, previous is a service command. Otherwise only
            // the local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (vId == R.id.next) {
            // Same split as previous: the service advances when it owns this playlist, otherwise
            // the local playlist advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (vId == R.id.indicator_shuffle) {
            // Shuffle indicator
            Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE. setPlaylistMode applies the mode to both
            // playlists, persists it and shows the toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (vId == R.id.indicator_repeat) {
            // Repeat indicator
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
            // counts as OFF, so the first tap then selects ONE_TRACK.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Group ids of context-menu entries. Each entry's item id holds the track position, so the
     * group alone selects the action.
     */
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_FILE = 11;
    private static final int MENU_GROUP_DOWNLOAD_LATER = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_FOLDER = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_CLEAR_TRACK = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    private static final int MENU_GROUP_CONTEXT_MENU_RINGTONE= 1;
    private static final int MENU_GROUP_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int MENU_GROUP_CONTEXT_MENU_SHARE = 4;

    /**
     * Runs the context-menu action for the track whose index is the item id. Several branches only
     * build an intent in the local variable, and that intent is started as a service after the
     * switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal=true;
        Intent intent=null;

        int itemId=item.getItemId();
        // Ids equal to RecyclerView.NO_POSITION carry no track and go straight to the base class.
        if (itemId!= RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                // Showing DIALOG_WAIT is what starts the lookup. onPrepareDialog reads
                // pendingTrackItem and launches the matching loader.
                case MENU_GROUP_SHOW_TRACK_INFO: {
                    if (playlist!=null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem!=null) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    break;
                }
                // Downloads a non-live, downloadable track and arranges for it to play once the
                // download finishes. The completion action is a PendingIntent to the audio service
                // carrying the track index, player type, playlist id, manager action prefix and
                // title.
                case MENU_GROUP_DOWNLOAD_FILE: {
                    if (playlist!=null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the audio PendingIntent
                            // and the playlist-load PendingIntent apart, since PendingIntents with
                            // equal request codes and matching intents would be merged.
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = trackItem.title;
                            Intent audioIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (pl != null)
                                audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", pl.id);
                            audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134933_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            }

                            // The nested PendingIntent tells the service how to reload this
                            // activity's playlist file, so the track index refers to the same
                            // list.
                            Intent playlistIntent = Radio134933_PlaylistManager.createLoadIntent(this, "Radio134933_playlist.json");
                            audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (pi != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent with the same URI and autoplay PendingIntent
                                // is started, and the local intent is nulled so the common
                                // startService at the end does not send it twice.
                                if (audioCacheService != null)
                                    audioCacheService.download(trackItem.uri, false, true, pi);
                                else {
                                    intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pi);

                                    startService(intent);
                                    intent = null;
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues the download without autoplay. If the cache service is not bound, a
                // DOWNLOAD intent with AUTOPLAY false is left for the startService after the
                // switch.
                case MENU_GROUP_DOWNLOAD_LATER: {
                    if (playlist!=null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService!=null) audioCacheService.queueDownload(trackItem.uri);
                            else {
                                intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service. Without one, the entry does nothing.
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist!=null && audioCacheService!=null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // Both play entries play the selected row, the same as a tap.
                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_PLAY_FOLDER: {
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service is playing. Other rows are ignored.
                case MENU_GROUP_PAUSE_TRACK: {
                    if (audioService != null && playlist!=null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                    }
                    break;
                }
                case MENU_GROUP_STOP_TRACK: {
                    if (audioService != null && playlist!=null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                    }
                    break;
                }
                // Resets a track's saved progress to 0. When it is the service's current track,
                // the playback position is reset as well. The list is redrawn only when something
                // changed.
                case MENU_GROUP_CLEAR_TRACK: {
                    boolean refresh = false;
                    if (audioService != null && playlist!=null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService!=null) audioCacheService.setItemProgress(playlist.getUri(itemId),0);
                            refresh=true;
                        }
                        else if (audioCacheService!=null){
                            audioCacheService.setItemProgress(playlist.getUri(itemId),0);
                            refresh=true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE_FILE: {
                    if (playlist!=null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem!=null) {
                            if (audioCacheService!=null){
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", trackItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Sound entries work in two stages. Without write-settings access the user is sent
                // to grant it first; with it, the storage-permission step runs next.
                case MENU_GROUP_CONTEXT_MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                }
                // Share is handled in place. The chooser is started here and the intent is nulled
                // so it is not also passed to startService after the switch.
                case MENU_GROUP_CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        if (playlist!=null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem!=null) {
                                String nowPlaying = buildNowPlayingText(trackItem);
                                // An empty text falls back to the listening_to string built from
                                // the app name.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent!=null) {
                            startActivity(intent);
                            intent=null;
                        }
                    }
                    break;
                }
                default: {
                    retVal = super.onContextItemSelected(item);
                }
            }
        }
        else {
            retVal = super.onContextItemSelected(item);
        }

        // Branches that only filled intent (download fallbacks, pause, stop, delete) are sent to
        // the service here.
        if (intent!=null){
            startService(intent);
        }

        return retVal;
    }

    /**
     * Sets up the controls and list, restores saved state and reads the auto-play extras. It then
     * either builds the playlist from resources or asks Radio134933_PlaylistManager to load it,
     * and finally tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134933_activity_title);
        // The controls layout is inflated into the music_controls stub. NO_ID keeps the inflated
        // root's own id. If nothing is inflated, the stub is hidden.
        ViewStub vs=(ViewStub)findViewById(R.id.music_controls);
        if (vs!=null){
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v==null) vs.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton !=null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton!=null) stopButton.setOnClickListener(this);

        // The list must be set up before any refreshPlaylistView or playTrackAt call, since both
        // read its adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve the default value when not set yet.
        if (accentColor == -1) {
            // Resolved only while still at the -1 sentinel.
            accentColor=AppInfo.getAccentColor(this);
        }

        boolean trackInfoReturned=false;

        // Restores the track-info dialog fields, the pending info lookup, the title text and the
        // refresh-action flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoReturned = showingTrackInfo;
            lastBadPageHtml=savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as returning from track info, which later shortens the
            // playlist load's maximum age to 0.
            if (pendingTrackItem!=null) trackInfoReturned=true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText=savedInstanceState.getString("StatusText");
            if (statusText!=null){
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch from a notification suppresses the generic track-0 auto-play, but an
        // AutoPlayTrack index is still honoured.
        boolean suppressAutoPlay = false;
        Intent intent = getIntent();
        if (intent!=null){
            autoPlayTrackIndex=intent.getIntExtra("AutoPlayTrack",-1);
            suppressAutoPlay=intent.getBooleanExtra("fromNotification",false);
        }

        // Auto-play is requested only on a first creation. After a configuration change,
        // savedInstanceState is non-null, so playback is not restarted.
        autoPlayPending=(savedInstanceState==null && (!suppressAutoPlay));
        // If the manager is not already loading, this creation starts the work. If it is, the
        // running load or expansion will answer through PlaylistManagerReceiver.
        if (!Radio134933_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio134933_track_types,
                    R.array.Radio134933_track_files);
            if (playlistExpandable){
                needRefreshAction=true;
                // 24*60*60*1000 is 86,400,000 ms, one day. The limit drops to 0 when the activity
                // returns from the track-info dialog or from a pending lookup.
                long minAge = (showingTrackInfo || trackInfoReturned?0:24*60*60*1000);
                Intent plIntent = new Intent("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.action.LOAD", null,
                        this,
                        Radio134933_PlaylistManager.class);
                plIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134933_playlist.json");
                plIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
                startService(plIntent);
            }
            else {
                // Add a playlist to the adapter.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built at once from the four resource arrays, with
                // source AUTOMATIC, repeat OFF and the class name as id. It is then shown with
                // refreshPlaylistView.
                expander.folder = "Radio134933/radio_playlist_41";
                Playlist.PlaylistExpander builder = expander.fromResources(this,
                        R.array.Radio134933_track_files,
                        R.array.Radio134933_track_titles,
                        R.array.Radio134933_track_descriptions,
                        R.array.Radio134933_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode=getPlaylistShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh creation during a running load, the expandable flag is recomputed, since
            // no saved value exists.
            if (savedInstanceState==null){
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio134933_track_types,
                        R.array.Radio134933_track_files);
                needRefreshAction=playlistExpandable;
            }

            // An expansion already in progress shows the refresh spinner, or marks it to be shown
            // once the menu exists.
            if (Radio134933_PlaylistManager.isExpanding(this)){
                // Add action bar progress item
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ll);

        // The default display's rotation is recorded in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display=wm.getDefaultDisplay();
        if (display!=null) displayRotation=display.getRotation();
        // Color.WHITE asks applyThemeColor for the toolbar theme's text colour, which
        // onToolbarSwatchReady can later replace.
        applyThemeColor(Color.WHITE);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT = 3;

    /**
     * Creates each managed dialog once. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog. The wait dialog is an indeterminate progress dialog whose
     * cancel aborts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id){
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Radio134933.this);
                // A new view is inflated each time the dialog is created, replacing the previous
                // trackInfoView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Radio134933.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio134933.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio134933.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // The wait dialog only displays progress. Its onPrepareDialog case starts the actual
            // loader.
            case DIALOG_WAIT: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel only acts while a loader is running. removeDialog discards the
                        // instance so a later showDialog builds and prepares a fresh one.
                        if (trackInfoLoader!=null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                break;
            }
            default: {
                dialog=super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * A vibrantColor of -1 means the swatch has none, so the controls background is left alone.
     * The primary colour is always applied as the new tint.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor){
        if (vibrantColor!=-1) {
            toolbarColor=vibrantColor;
            LinearLayout ll=(LinearLayout)findViewById(R.id.music_controls);
            if (ll!=null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(primaryColor);
    }

    /**
     * Inflates the options menu. The share item is pinned as an always-visible action with its
     * icon when sharing is enabled. The refresh item is kept only when needRefreshAction is set,
     * and it is remembered in refreshMenuItem for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Set icon for share menu item.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item!=null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // When showRefreshAction ran before the menu existed, progressWhenReady is set and the
        // spinner starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist object,
     * which may or may not be the same instance. The mode name is persisted under PLAYLIST_MODE,
     * and a toast is shown only for a non-empty message.
     */
    private void setPlaylistMode(ShuffleMode playlistMode,String msg){
        if (playlist!=null) playlist.shuffleMode = playlistMode;
        Playlist pl = (audioService!=null? audioService.getPlaylist() : null);
        if (pl!=null) pl.shuffleMode=playlistMode;

        SharedPreferences preferences = getPreferencesForActivity();
        if (preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor!=null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (msg!=null && msg.length()>0) showToast(msg);
    }

    /**
     * Repeat goes through audioService.setRepeatMode and is also set on the local playlist. It is
     * persisted under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(RepeatMode repeatMode,String msg){
        if (audioService!=null) audioService.setRepeatMode(repeatMode);
        if (playlist!=null) playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getPreferencesForActivity();
        if (preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor!=null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg!=null && msg.length()>0) showToast(msg);
    }


    /**
     * Handles the options menu. Any item that returns false here is also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal=true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist!=null){
                    RepeatMode repeatMode=RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,null);
                }
                else {
                    retVal = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist!=null){
                    RepeatMode repeatMode=RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,null);
                }
                else {
                    retVal = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist!=null){
                    RepeatMode repeatMode=RepeatMode.OFF;
                    setRepeatMode(repeatMode,null);
                }
                else {
                    retVal = false;
                }
                break;
            }
            // The shuffle items apply the mode yet still return false, so the base class also
            // receives them.
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode=ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                retVal = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode=ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                retVal = false;
                break;
            }
            // Refresh saves the list scroll position first, then asks the playlist manager to
            // rebuild the playlist.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The share text comes from the service when it has a track, and from the local
            // playlist's current item otherwise. For a remote service item, its URI is appended.
            case R.id.share: {
                String playingText = "";

                if (audioService!=null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder no_track text is not shared as a title.
                    if (title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
                        playingText=getString(R.string.listening_to,title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem!=null && audioItem.isRemote()){
                        if (playingText.length()>0) playingText+=" ";
                        playingText+=audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,AppInfo.getAppName(this,accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService!=null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                retVal = false;
                break;
        }

        // retVal is true when this method handled the item; otherwise the base class decides.
        return (retVal || super.onOptionsItemSelected(item));
    }


    /**
     * The list scroll position, player state and current index are saved each time the activity
     * pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance=false;
    }

    /**
     * True when the URI is non-null and differs from lastBadPageHtml. For example, with
     * lastBadPageHtml "u", the URI "u" gives false and "v" gives true.
     */
    private boolean hasNewPageHtml(String uri){
        return (uri!=null && !uri.equals(lastBadPageHtml));
    }

    /**
     * Runs every time a managed dialog is shown. For DIALOG_TRACK_INFO it copies the stored text
     * into the views. For DIALOG_WAIT it starts a new loader for pendingTrackItem, so each
     * showDialog(DIALOG_WAIT) begins a fresh lookup.
     */
    @Override
    protected void onPrepareDialog(int id,Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id){
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless showingTrackInfo is set and the view exists. An empty
                // title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView!=null){
                    TextView tv=(TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv!=null){
                        tv.setText(trackInfoTitle!=null && trackInfoTitle.length()>0?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a divider line and a text view, and all
                    // three are shown or hidden together based on whether the value is non-empty.
                    View v=trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv=(TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist!=null && trackInfoArtist.length()>0) {
                        if (v!=null) v.setVisibility(View.VISIBLE);
                        if (v2!=null) v2.setVisibility(View.VISIBLE);
                        if (tv!=null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v!=null) v.setVisibility(View.GONE);
                        if (v2!=null) v2.setVisibility(View.GONE);
                        if (tv!=null) tv.setVisibility(View.GONE);
                    }


                    v=trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv=(TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum!=null && trackInfoAlbum.length()>0){
                        if (v!=null) v.setVisibility(View.VISIBLE);
                        if (v2!=null) v2.setVisibility(View.VISIBLE);
                        if (tv!=null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v!=null) v.setVisibility(View.GONE);
                        if (v2!=null) v2.setVisibility(View.GONE);
                        if (tv!=null) tv.setVisibility(View.GONE);
                    }

                    v=trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv=(TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear!=null && trackInfoYear.length()>0){
                        if (v!=null) v.setVisibility(View.VISIBLE);
                        if (v2!=null) v2.setVisibility(View.VISIBLE);
                        if (tv!=null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v!=null) v.setVisibility(View.GONE);
                        if (v2!=null) v2.setVisibility(View.GONE);
                        if (tv!=null) tv.setVisibility(View.GONE);
                    }

                    v=trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
                        if (v!=null) v.setVisibility(View.VISIBLE);
                        if (v2!=null) v2.setVisibility(View.VISIBLE);
                        if (tv!=null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v!=null) v.setVisibility(View.GONE);
                        if (v2!=null) v2.setVisibility(View.GONE);
                        if (tv!=null) tv.setVisibility(View.GONE);
                    }

                    v=trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv=(TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription !=null && trackInfoDescription.length()>0){
                        if (v!=null) v.setVisibility(View.VISIBLE);
                        if (v2!=null) v2.setVisibility(View.VISIBLE);
                        if (tv!=null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the text has been laid
                            // out; an immediate scrollTo could be clamped against the old content
                            // height.
                            final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView!=null){
                                scrollView.post(new Runnable() { public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } });
                            }
                        }
                    }
                    else {
                        if (v!=null) v.setVisibility(View.GONE);
                        if (v2!=null) v2.setVisibility(View.GONE);
                        if (tv!=null) tv.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // Chooses a loader by item kind. Live streams get a metadata task, assets get a tag
            // reader on an asset file descriptor, and other items get a stream info task. Each
            // loader reports to a listener that holds this activity and the item.
            case DIALOG_WAIT: {
                final AudioItem item = pendingTrackItem;
                if (item!=null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadPageHtml skips the network and
                        // shows the dialog with TrackMetadata.empty(), which setTrackInfo treats
                        // as having no station data.
                        if (hasNewPageHtml(item.uri)) {
                            pendingTrackItem=item;
                            Radio134933MetadataListener metadataListener = new Radio134933MetadataListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfoDialog(item,TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem=item;
                        Radio134933TrackInfoListener trackInfoListener = new Radio134933TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                            trackInfoLoader=assetTask;
                            try {
                                String uri=item.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder "f" and URI "t.mp3" open "f/t.mp3".
                                String audioFolder=playlist!=null ? playlist.folder : null;
                                if (audioFolder!=null && !"".equals(audioFolder))
                                    uri=audioFolder+"/"+uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader=null;
                                pendingTrackItem=null;
                                if (handler!=null) {
                                    handler.post(new Radio134933TrackInfoWithoutTags(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                            trackInfoLoader=streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example after the lookup was cancelled, a failure
                    // runnable is posted instead.
                    if (handler!=null) {
                        handler.post(new Radio134933TrackInfoFailure(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. Artist, album and year
     * are always reset to empty, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackData) {
        String shoutcastInfo;

        // TrackMetadata.empty() is compared by reference, so only that exact instance, or null,
        // counts as "no metadata".
        if (trackData!=null && trackData!=TrackMetadata.empty()) {
            String newline=System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line: title
            // "Station" with song "Tune" gives "Station", newline, newline, "Tune".
            trackInfoTitle = trackData.getSongTitle().length()>0 ?
                    item.title + newline + newline + trackData.getSongTitle() : item.title;
            // The status block has one line each for online/offline (status non-zero means
            // online), current and unique listeners, peak, maximum and bitrate, joined with the
            // platform line separator.
            shoutcastInfo = ((trackData.status!=0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))+newline+
                    getString(R.string.metadata_current_listeners,trackData.currentListeners,trackData.uniqueListeners)+newline+
                    getString(R.string.metadata_peak_listeners,trackData.peakListeners)+newline+
                    getString(R.string.metadata_max_listeners,trackData.maxListeners)+newline+
                    getString(R.string.metadata_bitrate,trackData.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist="";
        trackInfoAlbum="";
        trackInfoYear="";
        trackInfoDescription=item.description;
    }

    /**
     * Completion point for the info loaders. It clears the loader state at once, then on the
     * handler's thread swaps the wait dialog for the info dialog, starting at scroll offset 0.
     */
    void showTrackInfoDialog(final AudioItem item,final TrackMetadata trackData){
        trackInfoLoader=null;
        pendingTrackItem=null;
        if (handler!=null) {
            // removeDialog runs before setTrackInfo and showDialog, so the wait dialog is
            // discarded and the info dialog is prepared from the new fields.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_WAIT);
                    setTrackInfo(item, trackData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewPageHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path it maps to
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. The service's current track and
     * playback state carry over to the new list. A service already playing an unrelated playlist
     * is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Playlist.ensureInitialized is called before the comparison. The remaining steps
                // run only when the service holds a different playlist object.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service playlist that does not match the new one is a different list, so
                    // the method returns without replacing it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by value and
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Look the current item up by value when the index no longer matches it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any index outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the adapter can mark the
                // playing row.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expandable playlists also refresh the ad when the activity restarts.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if (playlistExpandable) AdManager.refresh();
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean cacheServiceBound;

    /**
     * Receives the audio service's local broadcasts and updates the controls. Broadcasts arrive
     * only between onStart and onStop, and all are ignored unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
            // throws on a null or unknown name.
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)){
                String stateCode = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE",0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);

                switch (state){
                    // Preparing shows the new title, switches to pause, starts the blinker and
                    // resets progress to "0:00".
                    case Preparing: {
                        if (audioService!=null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker!=null && timeCurrentView!=null) {
                            titleBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar!=null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and time, shows play and restarts the blinker.
                    // The title is blanked unless it is already the no_track text.
                    case Stopped: {
                        if (seekBar==null) seekBar=(SeekBar)findViewById(R.id.seekbar);
                        if (seekBar!=null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker!=null && timeCurrentView!=null) {
                            titleBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    }
                    // Playing refreshes the time display and starts the once-a-second updater
                    // through updatePlaybackUi.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker!=null && timeCurrentView!=null) {
                            titleBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and stops the blinker.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker!=null) titleBlinker.stop();
                        break;
                    }
                }

                // Any state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)){
                // Positions are formatted with TimeFormatter; a missing SEEK_POSITION extra counts
                // as 0.
                int elapsed;
                if (seekBar!=null){
                    elapsed = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(elapsed);
                    setTimeText(TimeFormatter.format(elapsed));
                }
                else {
                    elapsed = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(elapsed));
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (text!=null && text.length()!=0) {
                    // Non-empty text is shown unless the service is stopped and a real title is on
                    // screen, in which case the title is blanked. With no service, the text is
                    // always shown.
                    if (audioService==null || (audioService.getState()!=AudioService.PlaybackState.Stopped) || (statusText==null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(text);
                    }
                    else {
                        setTrackTitle("");
                    }
                } else {
                    // Empty or missing text shows the no_track placeholder.
                    text=getString(R.string.no_track);
                    setTrackTitle(text);
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)){
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)){
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)){
            }
            else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    /**
     * Receives results from Radio134933_PlaylistManager. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before the playlist is replaced, so it records whether the service was
                // following the old playlist, or had none.
                boolean playlistSynced = (audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist)));
                // Loaded playlists always start with repeat OFF and the shuffle mode from
                // getPlaylistShuffleMode.
                RepeatMode repeatMode=RepeatMode.OFF;
                ShuffleMode shuffleMode=getPlaylistShuffleMode();
                Playlist savePlaylist = Radio134933_PlaylistManager.getCurrentPlaylist();
                if (savePlaylist!=null) {
                    // The installed playlist is also written back to file through
                    // savePlaylistToFile, which makes it the manager's current playlist again.
                    playlist = savePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();
                    // If the service followed the old list, it is pointed at the new one even when
                    // syncServicePlaylist left its own playlist untouched.
                    if (playlistSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (titleBlinker != null) titleBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // When no saved playlist could be loaded, an expansion from the resource arrays is
                // started instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean playlistSynced = (audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode=RepeatMode.OFF;
                ShuffleMode shuffleMode=getPlaylistShuffleMode();
                Playlist savePlaylist = Radio134933_PlaylistManager.getCurrentPlaylist();
                if (savePlaylist!=null) {
                    playlist = savePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden after an expansion even when the manager had no playlist
                // to install.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
                // Saved during onStop()
            }
            else if ("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.ERROR".equals(action)){
                String value=intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (value!=null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status){
                        case ERROR_EXPANDING: {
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

    /**
     * The shuffle and repeat modes are stored in this named, private preferences file. The list
     * scroll state uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPreferencesForActivity() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";


    /**
     * Supplies the shuffle mode given to playlists built by this activity, by the manager receiver
     * and by the shuffle toggle.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode==null) {
            if (playlist!=null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService!=null){
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Installs the adapter on first use, or points the existing one at the current playlist, then
     * restores the scroll position. It then tries auto-play, so auto-play also happens when the
     * playlist arrives after the service has connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134933));
        }
        else {
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Auto-play needs both objects. When the service is missing here, onServiceConnected runs
        // the same step later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistSynced = playlist.matches(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist, the
                // same idle rule used on connect.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSynced)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean playlistSynced = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSynced)) {
                    playTrackAt(0);
                }
            }

            // Reached after either auto-play attempt, so the generic request is dropped whether or
            // not the service was idle.
            autoPlayPending = false;
        }
    }


    /**
     * Scrolls to the first-visible index saved by saveListState, defaulting to 0.
     */
    private void restoreScrollPosition(){
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs!=null){
            int index = prefs.getInt("listIndex",0);
            if (layoutManager!=null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's playback state name and current
     * index, when a playlist exists.
     */
    private void saveListState(){
        int index;

        if (layoutManager!=null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, meaning no row is completely visible, is saved as 0.
            if (index==-1) index=0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs!=null){
                SharedPreferences.Editor edit = prefs.edit();
                if (edit!=null){
                    edit.putInt("listIndex",index);
                    if (playlist!=null) {
                        edit.putString("playerState",playlist.playbackState.name());
                        edit.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, and shows the spinner meanwhile. The reply arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist(){
        final Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio134933_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134933/radio_playlist_41";
        expander.source=Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode=getPlaylistShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id=getClass().getName();
        // An expander with folder, source, modes and id but no resource arrays is built and set as
        // the manager's current playlist before the EXPAND intent is sent.
        Radio134933_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134933_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134933_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134933_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134933_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134933_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE intent is started.
     */
    private void savePlaylistToFile(){
        final Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.action.SAVE", null,
                this,
                Radio134933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134933_playlist.json");
        Radio134933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Write-settings access needs an explicit grant only from API 23 (M) on; older versions always
     * return true.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony available.
     */
    private boolean isTelephonyAvailable() {
        boolean retVal = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm!=null) retVal = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return retVal;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item, it sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction(){
        boolean showWhenReady = true;
        if (refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showWhenReady=false;
        }
        progressWhenReady=showWhenReady;
    }

    /**
     * Collapses the refresh progress and clears the deferred request.
     */
    private void hideRefreshAction(){
        if (refreshMenuItem!=null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady=false;
    }

    /**
     * Saves what onCreate reads back: the pending info lookup, the track-info dialog text and
     * scroll, the refresh-action flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem!=null) outState.putParcelable("GettingTrackInfo",pendingTrackItem);
        outState.putString("LastBad7Html",lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing. Otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView!=null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null){
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    /**
     * True when the service exists and its playlist matches this activity's playlist. Most UI
     * updates and commands depend on this check.
     */
    private boolean isPlayingThisPlaylist(){
        return (audioService!=null && playlist!=null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Binds to the audio service with a START intent unless a bind is active or already requested.
     * It registers the three local receivers and refreshes the controls from any service already
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode=PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested=true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Each filter lists exactly the actions its receiver's onReceive checks, plus the default
        // category.
        if (audioServiceReceiver==null) {
            // Intent and Action Filter
            intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver!=null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver==null){
            intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver!=null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver==null){
            intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134933.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // This refresh uses the service reference from before the stop. The connection callback
        // refreshes again once the new bind completes.
        updatePlaybackUi();
    }

    /**
     * Syncs the time text, title and buttons with the service, but only while it plays this
     * playlist. When it is playing, the once-a-second progressUpdater is restarted.
     */
    private void updatePlaybackUi() {
        if (audioService!=null && isPlayingThisPlaylist()){
            int position;
            String text;

            if (audioService.hasTrack()){
                // The title is only written when trackTitleView is null, which is the case after
                // onStop or playTrackAt cleared it.
                if (trackTitleView==null) setTrackTitle(audioService.getNowPlayingText());
                position=audioService.getPosition();
                if (position!=-1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Removing before posting keeps a single progressUpdater chain, even when this
                    // method runs several times.
                    if (timeCurrentView!=null) timeCurrentView.removeCallbacks(progressUpdater);
                    if (timeCurrentView!=null) timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                text="0:00";
                setTimeText(text);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters receivers, stops the updater and drops cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio134933_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();

        if (trackInfoTask!=null){
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }

        // Both bind flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver!=null){
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }

        if (ringtoneReceiver!=null){
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }

        if (playlistManagerReceiver!=null){
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver=null;
        }

        // The updater may be posted on either view, so both are cleared.
        if (timeCurrentView!=null) timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar!=null) seekBar.removeCallbacks(progressUpdater);
        trackTitleView=null;
        seekBar=null;
        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Background pass over the playlist that reconciles each tracked item's cache flag and state
     * with the files on disk, the cache settings and what the audio service is playing. It returns
     * whether anything changed, and a true result makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134933 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated=false;

            // Nothing is checked without a playlist and a cache service, and the result is then
            // false.
            if (activity.playlist!=null && activity.audioCacheService!=null) {
                String uri;

                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoLoad = CacheSettings.isAutoDownloadEnabled();

                AudioItem playing;
                if (activity.audioService!=null) {
                    boolean isThisPlaylist=activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the "playing" item for a foreign playlist, so
                    // no row matches it.
                    playing = isThisPlaylist?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    CacheItem item;
                    CacheItem.CacheState state;
                    int count=activity.playlist.size();
                    AudioItem audioItem;
                    // The loop checks isCancelled on each item, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            uri=audioItem.uri;

                            boolean isPlayingNow=audioItem.isSameAs(playing);

                            if (activity.audioCacheService.isTracked(uri)) {
                                item=activity.audioCacheService.getItem(uri);

                                // A cached flag is cleared unless caching is enabled and the file
                                // still exists.
                                if (item.cached) {
                                    // Clear the flag unless the cached file is kept and still present
                                    if (!(keepCached && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without the flag gets the flag when its
                                    // file is kept and present; otherwise its state returns to
                                    // NONE.
                                    if (keepCached && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                state=item.state;

                                // With auto-download on, QUEUED items that are downloadable and
                                // not live streams are queued again in the cache service.
                                if (autoLoad && (state== CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else {
                                    // If item is playing, but isn't the current playlist item,
                                    // mark as stopped.
                                    if ((state == CacheItem.CacheState.PLAYING || (state == CacheItem.CacheState.STREAMING)) && !(isThisPlaylist && isPlayingNow)) {
                                        // Rows left as PLAYING or STREAMING that are not the
                                        // service's current item of this playlist are marked
                                        // STOPPED.
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item of this playlist is marked STREAMING or PLAYING
                            // while the service plays, and PAUSED while it is paused.
                            if (isThisPlaylist && isPlayingNow) {
                                // Mark as playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state=CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state=CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemState(uri, state);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the cache-flag reconciliation runs and no
                    // playback states change.
                    CacheItem item;
                    int count=activity.playlist.size();
                    AudioItem audioItem;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem!=null){
                            uri=audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)){
                                item=activity.audioCacheService.getItem(uri);

                                if (item.cached) {
                                    // Clear the flag unless the cached file is kept and still present
                                    if (!(keepCached && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (item.state== CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && activity.isCachedFileAvailable(item.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task never redraws. Otherwise the adapter is notified only when the pass
         * reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * The flag marks a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission request by setting the sound for the pending track when the
     * first result is a grant. An empty result array means the request was cancelled and nothing
     * is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case REQUEST_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, including the codes passed to the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a two-button alert. The same click listener serves OK and Cancel and tells them apart
     * by the button constant, while the cancel listener covers back or outside-touch dismissal.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener onClick,DialogInterface.OnCancelListener onCancel){
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setNegativeButton(android.R.string.cancel, onClick)
                        .setOnCancelListener(onCancel);

        builder.create().show();
    }

}
