/*
 * Drives a radio playlist screen. It loads or builds a Playlist, lists it in a RecyclerView, and
 * forwards play, pause, stop, skip, shuffle and repeat actions to a bound AudioService through
 * start intents. Service state comes back through local broadcasts to the inner receivers, which
 * update the title, the elapsed time (blinking while paused) and the play/pause buttons. The
 * playlist comes either straight from resource arrays or from Radio134911_PlaylistManager, by a
 * static hand-off followed by a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Binding and
 * receivers are set up in onStart and torn down in onStop, so every service call must allow
 * audioService to be null.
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
 * Acts as its own click listener for the control buttons and as the adapter's track click and
 * context menu listener, so PlaylistAdapter is constructed with this for all three roles.
 */
public class Radio134911 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Key in the activity-private preferences (getPreferences) for the first fully visible list
	 * row, written by saveListState and read by restoreScrollPosition.
	 */
	private static final String LIST_INDEX = "listIndex";
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the pending action kept
     * in pendingRequestCode; requestSetSound and onRequestPermissionsResult map each back to a
     * RingtoneManager sound type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult resumes the pending sound action when it sees this code.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Ids for the managed dialogs: showDialog builds each one once in onCreateDialog and fills it
     * in onPrepareDialog on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Shared by all instances and used by isParentReachable with the material theme name.
     */
    private static MivorioActivity.ParentChecker themeChecker;
    private static boolean animateEnabled;

	static 
	{
		themeChecker = new MivorioActivity.ParentChecker();
		animateEnabled = true;
	}

    /**
     * Background color last applied to the controls bar from onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle; saved under StatusText and compared with the no_track
     * string when playback stops or the now playing text changes.
     */
    private String c;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; binding is asynchronous,
     * so each use checks it for null first.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection when the cache service connects; while audioCacheService is null,
     * the context menu sends intents to AudioCacheService instead of calling it.
     */
    private boolean boundCacheService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    private View track_info_view;
    /**
     * Scroll offset of the track info dialog, captured on save and reapplied by a posted scrollTo
     * when the dialog is prepared; reset to 0 for each newly fetched track.
     */
    int track_info_scroll_y;
    /**
     * Texts shown by the track info dialog; setTrackInfo fills them, and onSaveInstanceState and
     * onCreate carry them across restarts so a reopened dialog shows the same data.
     */
    String track_info_title;
    String track_info_album;
    String track_info_artist;
    String track_info_year;
    String track_info_shoutcast;
    String track_info_description;
    /**
     * Item whose info is being fetched; set when the progress dialog is requested, cleared by
     * showTrackInfo or by cancelling, and parcelled on save so onCreate can treat track info as
     * pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch behind the progress dialog, kept so that cancelling the dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by shouldFetchMetadata: a live stream whose uri equals it skips the metadata
     * fetch and shows empty metadata. Saved and restored under LastBad7Html.
     */
    volatile String Last_07;
    /**
     * Whether the resource arrays describe an expandable playlist; when true, the playlist is
     * loaded and saved through Radio134911_PlaylistManager and onRestart refreshes ads.
     */
    private boolean l_expandable;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and the service handles
     * it and clears it.
     */
    private boolean pending_autoplay;
    /**
     * Set while the activity hands over a non-configuration instance; onPause clears it.
     */
    private boolean retaining_instance;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu; null until the menu is created, or when
     * refreshing is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before refreshMenuItem existed, so
     * onCreateOptionsMenu can expand the action once the menu is built.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; restored from saved state or copied
     * from l_expandable.
     */
    private boolean should_refresh;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean is_track_info_showing;
    /**
     * Playlist shown by this screen; onServiceConnected may replace it with the service's own
     * instance when the two match, so index and state changes are then shared.
     */
    private Playlist playlist;
    private CacheConnectionTask cacheConnectionTask;
    private SeekBar seekbar;
    private TextView currentTimeView;
    /**
     * Views are looked up lazily. tracktitleView is reset to null in playTrackAt and onStop, so
     * the next updatePlaybackState looks it up again and rewrites the title.
     */
    private TextView tracktitleView;
    private ImageButton playBtn;
    private ImageButton pauseBtn;
	private ImageButton stopBtn;
    /**
     * Starts at -1 and is set once in onCreate from AppInfo.getAccentColor; it is later passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int shareSourceId = -1;
    /**
     * Sound action and track waiting on a permission answer. -1 in both means nothing is pending,
     * and each end of the permission flow resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int controlsColor = -536870913;
    private int blendedControlsColor = -536870913;
    /**
     * boundPlayer becomes true once playbackConnection has connected; is_binded becomes true as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still pending.
     */
    private boolean boundPlayer = false;
    private boolean is_binded = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from fetch callbacks
     * touch the dialogs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; it takes priority over
     * pending_autoplay and is consumed once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback that stores the service, syncs the controls, and settles which Playlist
     * instance the service and the screen use.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            boundPlayer = true;
            updatePlaybackState();
            // Resumes the blinking elapsed time when the service is paused on this same playlist.
            if ((audioService != null) && (isPlayingThisPlaylist())
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that matches ours, the screen
            // adopts the service's instance so both share index and playback state; when it holds
            // none or an empty one, it gets ours. A non-empty playlist that does not match is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Computed after the step above, so it is true whenever the service now holds a
                // matching playlist.
                boolean bool = playlist.matches(audioService.getPlaylist());
                // An explicit autoplay track wins over pending_autoplay and clears both flags.
                // Because && binds tighter than ||, the test reads as stopped, or paused on a
                // different playlist: a service paused on this playlist stays paused, while a
                // stopped one gets playTrackAt.
                if (autoPlayTrack >= 0) {
                    if ((audioService.isStopped()) || (audioService.isPaused()) && (!bool))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pending_autoplay = false;
                    return;
                }
                // A fresh launch with no explicit track starts from index 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (pending_autoplay) {
                    if ((audioService.isStopped()) || (audioService.isPaused()) && (!bool))
                        playTrackAt(0);
                    pending_autoplay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            boundPlayer = false;
        }
    };

    /**
     * Cache service binding: on connect it selects the audio_cache.dat data file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            boundCacheService = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134911_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            boundCacheService = false;
            cacheConnectionTask = null;
        }
    };

    /**
     * Each tick toggles the elapsed time view between visible and invisible, so the time flashes
     * while playback is paused; stopBlinking leaves it visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time once a second and posts itself again only while the service
     * reports playing, so the chain ends by itself after pause or stop. It posts on the seekbar
     * when one exists and otherwise on the time view; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekbar != null) {
                int res = audioService.getPosition();
                // A position of -1 means there is no position. The seekbar is given -1 as well,
                // which SeekBar clamps to its minimum, and the text falls back to 0:00.
                if (res != -1) {
                    seekbar.setProgress(res);
                    setCurrentTimeText(formatTime(res));
                } else {
                    seekbar.setProgress(res);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekbar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            int res = audioService.getPosition();
            if (res != -1)
                setCurrentTimeText(formatTime(res));
            else
                setCurrentTimeText("0:00");
            if (audioService.isPlaying())
                currentTimeView.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Builds the listening text for an item. With a title, any of artist, album and year are
     * appended in parentheses, comma separated in that order. Example: title Song, artist Band, no
     * album, year 1999 gives Song (Band, 1999). Without a title the uri is used, and the result is
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote items also carry their uri after a space: title Song with uri U gives
                // Song U, while a local item keeps just the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Starts or continues setting a track as a sound. The code and index are stored first because
     * the rationale dialog and the permission callback run later and read them back. When storage
     * permission is already granted (checkSelfPermission returns 0, PERMISSION_GRANTED), the
     * action runs at once and the pending values are cleared.
     */
    private void requestSetSound(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When Android asks for an explanation before asking again, the dialog's positive
            // button (-1, BUTTON_POSITIVE) requests the permission with the stored code; the
            // negative button (-2), any other button and cancelling all drop the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio134911.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation is needed, so the permission is requested directly; the answer
            // arrives in onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing
        // but still clears the pending state.
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Completion path for a track info fetch, callable from the fetch's callback. The fetch fields
     * are cleared at once. The dialog work is posted to mHandler, which removes the progress
     * dialog, fills the texts, resets the scroll offset and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, metadata);
                    track_info_scroll_y = 0;
                    is_track_info_showing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the screen's playlist and the service's, which may be
     * different objects, then stores its name under PLAYLIST_MODE in the shared app preferences. A
     * toast appears only for a non-empty message, so the options menu passes null to stay silent.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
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
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the local playlist
     * is updated, and the name is stored under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog texts for an item. Metadata counts as absent when it is null or is the
     * TrackMetadata.empty() instance itself, which is an identity check. With metadata and a
     * non-empty song title, the title becomes the item title, two line separators, then the song
     * title. The shoutcast block lists status, listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            track_info_title = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            track_info_title = item.title;
            shoutcastText = "";
        }
        track_info_shoutcast = shoutcastText;
        // Artist, album and year are blanked here, so those dialog sections stay hidden for every
        // track shown through this path.
        track_info_artist = "";
        track_info_album = "";
        track_info_year = "";
        track_info_description = item.description;
    }

    /**
     * One listener serves both buttons, which are told apart by the which argument; dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the pause button while playing and the play button otherwise, but counts as playing
     * only when the service plays this screen's playlist; playback of another playlist shows play.
     */
    private void updatePlaybackControls(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playBtn == null)
            playBtn = ((ImageButton)findViewById(R.id.play));
        if (playBtn != null) {
            if (playing) {
                playBtn.setVisibility(View.GONE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
            }
        }
        if (pauseBtn == null)
            pauseBtn = ((ImageButton)findViewById(R.id.pause));
        if (pauseBtn != null) {
            if (playing) {
                pauseBtn.setVisibility(View.VISIBLE);
            } else {
                pauseBtn.setVisibility(View.GONE);
            }
        }
    }

    // Cached files are only usable when the cache service is bound and the file is still on disk.
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * True when the url is set and differs from Last_07; a null url yields false.
     */
    private boolean shouldFetchMetadata(String url)
    {
        return (url != null) && (!url.equals(Last_07));
    }

    /**
     * Turns a service position into the displayed time text through TimeFormatter.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * From Android 6 on, changing system sounds needs the write-settings grant, which only the
     * system settings screen can give. The positive button opens that screen for this package with
     * SETTINGS_PERMISSION_REQUEST, and onActivityResult goes on with requestSetSound when the
     * grant is present.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service's playlist is the screen's current one, only its playback state is copied.
     * Otherwise, a service playlist that does not match the new one is left untouched and the
     * method returns. For a match, the index comes from the service; when that index is -1 or
     * points at another item than the one playing, the new list is searched by item, then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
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
                // Copies the state so the list shows whether the shared track is playing or
                // paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the new one is then simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so rapid messages replace each other instead of queueing; empty or null
     * messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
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
     * Tints the control buttons and texts. A textColor of -1 means no explicit color: the toolbar
     * theme's text color is used when that attribute resolves, and otherwise controlsColor keeps
     * its previous value. blendedControlsColor is derived from controlsColor through the toolbar
     * theme's secondary color.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            controlsColor = textColor;
        }
        blendedControlsColor = controlsColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            blendedControlsColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlsColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(controlsColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(controlsColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the request before starting SetRingtoneService and stops at the first failure with a
     * long toast. External storage must be mounted, a playlist must exist, the index must be
     * valid, and the item must not be a live stream. A ringtone (type 1, TYPE_RINGTONE) also needs
     * a device with telephony.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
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
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (soundType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, its playlist folder and the RingtoneManager
                    // type.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(i);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use; if the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Plays an index. The index is marked current, but the play request is sent only when the
     * adapter holds an item there and the service is known. The request installs this playlist in
     * the service and starts its play action with the track index. When the service is not yet
     * connected, the same intent is used to bind and the connection callback refreshes the
     * controls; otherwise they are refreshed here.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null ? adapter.getItem(index) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next updatePlaybackState to look the title view up again and write the
            // new track's text.
            tracktitleView = null;
            if (!boundPlayer) {
                is_binded = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * Records the title in c before touching the view, so it is saved even when the view is
     * missing.
     */
    private void setTrackTitle(String title)
    {
        c = title;
        if (tracktitleView == null) {
            tracktitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (tracktitleView != null)
            tracktitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int i;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }

        return getString(i);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio134911_PlaylistManager to expand the playlist from the resource arrays. The base
     * playlist goes through the manager's static setLoadedPlaylist before the service is started,
     * so that call must come first. SAVE_AFTER_EXPANDING asks for Radio134911_playlist.json to be
     * written. The PLAYLIST_EXPANDED handler installs the result and hides the progress shown
     * here, and an ERROR_EXPANDING status hides it too.
     */
    private void reloadPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134911_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134911/radio_playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio134911_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134911_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134911_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134911_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134911_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134911_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Binds the playlist to the list: the adapter is created on the first call and reused
     * afterwards. Then the saved scroll position is applied and, if the service is connected, the
     * pending autoplay runs. This mirrors onServiceConnected, so whichever of the two first has
     * both a playlist and the service starts playback.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134911));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0) {
                boolean bool = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused()) && (!bool))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no autoplay pending, pending_autoplay is left as it is.
                if (!pending_autoplay)
                    return;
                boolean bool = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused()) && (!bool))
                    playTrackAt(0);
            }
            pending_autoplay = false;
        }
    }

    /**
     * Named preferences file for modes; unlike getPreferences, it is not tied to this activity's
     * class name.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode used when building or loading a playlist and when toggling shuffle without a
     * playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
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
     * Scrolls to the row stored by saveListState, or to the top when nothing was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (-1), together
     * with the playlist's state name and current index. Runs in onPause and before a refresh.
     */
    private void saveListState()
    {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, i);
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
     * Stops the blinker and leaves the time visible, whichever blink phase it was in; does nothing
     * before the time view has been looked up.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Main gate for showing service state here: the service must be connected and hold a playlist
	 * that matches this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

    /**
     * Before Android 6 the write-settings permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Zeroes the seekbar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress()
    {
        if (seekbar == null) {
            seekbar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekbar != null) {
            seekbar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A device counts as having telephony unless its phone type is 0 (PHONE_TYPE_NONE); a missing
     * TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager res = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (res == null) || (res.getPhoneType() != 0);
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress. If the options menu has not been built
     * yet, the request is kept in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshButton()
    {
        boolean bool;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            bool = false;
        } else {
            bool = true;
        }
        progressPending = bool;
    }

    /**
     * Collapses the action view and drops any remembered request.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Syncs the controls with the service, but only when it plays this playlist. The title is
     * written only while the title view has not been looked up, which is why callers clear
     * tracktitleView to force a rewrite. While playing, any pending progress update is removed
     * before a new one is posted, so only one one-second chain runs.
     */
    private void updatePlaybackState()
    {
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            if (audioService.hasTrack())
            {
                if (tracktitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int res = audioService.getPosition();
                setCurrentTimeText(res != -1 ? TimeFormatter.format(res) : "0:00");
                if ((audioService.isPlaying()) && (currentTimeView != null))
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlaybackControls(audioService.isPlaying());
        }
    }

    /**
     * Passes the playlist through the manager's static holder, then starts the SAVE action for
     * Radio134911_playlist.json.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.SAVE", null, this, Radio134911_PlaylistManager.class);
        i.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134911_playlist.json");
        Radio134911_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Adapter callback for a tapped row; negative indexes are ignored.
     */
    @Override
	public final void onTrackClick(int index)
    {
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Builds the long-press menu. The group id names the action and the item id carries the track
	 * index, which onContextItemSelected reads back. Track info (group 6) is offered only when the
	 * item exists, and ringtone also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem res = playlist.getItem(index);
			if (res != null) {
				menu.setHeaderTitle(res.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
	protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio134911_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
	public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity()
    {
	    return false;
	}

    @Override
	protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the system write-settings screen. With the grant present, a stored sound action
     * resumes through requestSetSound, which may still ask for storage permission; without it, the
     * pending action is dropped.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles control bar taps. Play installs this playlist in the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop are forwarded only when
     * the service is known.
     */
    @Override
	public void onClick(View view)
    {
        if (view == null)
            return;
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            // Skipping goes through the service only while it plays this playlist; otherwise only
            // the local current index moves and the list is redrawn, and without a playlist a
            // toast reports it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL turns it on and any other mode turns it off.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Cycles repeat: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
            // to OFF; a missing playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches long-press menu choices by group id, with the item id as the track index. An item
     * id of -1 and unknown groups go to the superclass; handled groups return true.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem)
    {
        int i = menuItem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // Track info: remembers the item and shows the progress dialog; onPrepareDialog starts the
        // actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    gettingTrackInfoItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        boolean recordEvent = false;
        switch (groupId)
        {
            // Sound actions first make sure of the write-settings grant, then of storage
            // permission, each through its own prompt.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSetSound(SET_RINGTONE_PERMISSION_REQUEST, i);
                    else
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, i);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSetSound(SET_NOTIFICATION_PERMISSION_REQUEST, i);
                    else
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, i);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSetSound(SET_ALARM_PERMISSION_REQUEST, i);
                    else
                        requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, i);
                }
                break;

            case 4:
                // Shares the item's listening text as plain text through ACTION_SEND.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String str = getNowPlayingText(item);
                            if (str.length() == 0)
                                str = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", str);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Downloads, then plays. The cache service is given a PendingIntent that plays this
            // index in AudioService, and that intent carries another PendingIntent for loading the
            // saved playlist. Each PendingIntent gets its own RequestCodes.next() value, because
            // extras are ignored when PendingIntents are matched.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134911_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        Intent loadIntent = Radio134911_PlaylistManager.buildLoadIntent(this, "Radio134911_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null)
                        {
                            // When the cache service is not bound, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            recordEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playback: the item is queued on the bound cache service or sent as
            // a DOWNLOAD intent with AUTOPLAY false; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrackAt(i);
                recordEvent = true;
                break;

            // Pause and stop apply only to the track the service is currently playing from this
            // playlist.
            case 16:
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restarts from the beginning. For the playing track the service position is reset
            // too; for any other track only the cache's saved progress is zeroed, which needs the
            // cache service. The list is redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean bool = false;
                    if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(i), 0);
                        bool = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(i), 0);
                        bool = true;
                    }
                    if (bool) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (recordEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Setup runs in this order: the controls and the list are prepared, saved dialog state is
     * restored, and then the playlist is either built at once from resources or requested from the
     * playlist manager, whose broadcast fills it in later.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Radio134911_activity_title);

        // Inflates the controls layout into the stub; NO_ID makes the inflated root keep its own
        // id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button sends its taps to onClick.
        if (playBtn == null) {
            playBtn = ((ImageButton)findViewById(R.id.play));
        }
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }
        if (pauseBtn == null) {
            pauseBtn = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseBtn != null) {
            pauseBtn.setOnClickListener(this);
        }
        if (stopBtn == null) {
            stopBtn = ((ImageButton)findViewById(R.id.stop));
        }
        if (stopBtn != null) {
            stopBtn.setOnClickListener(this);
        }

        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getAccentColor(this);
        }

        // Set when a track info dialog was open or being prepared before the restart.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A dialog that was open, or an item whose info was still being fetched, marks track
            // info as pending.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            is_track_info_showing = trackInfoPending;
            Last_07 = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            track_info_title = savedInstanceState.getString("TrackInfoTitle");
            track_info_album = savedInstanceState.getString("TrackInfoAlbum");
            track_info_artist = savedInstanceState.getString("TrackInfoArtist");
            track_info_year = savedInstanceState.getString("TrackInfoYear");
            track_info_shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            track_info_description = savedInstanceState.getString("TrackInfoDescription");
            track_info_scroll_y = savedInstanceState.getInt("TrackInfoScrollY", 0);
            c = savedInstanceState.getString("StatusText");
            // Puts the restored title back into the view as well.
            if (c != null) {
                setTrackTitle(c);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            should_refresh = savedInstanceState.getBoolean("NeedRefreshAction");
            l_expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Autoplay happens only on a fresh start that did not come from a notification; a restart
        // or a notification tap leaves the service as it is.
        pending_autoplay = (savedInstanceState == null) && (!fromNotification);
        // While the manager is already loading, no new load starts: on a fresh start only the
        // expandable flags are set, and progress is shown if an expansion is running.
        if (!Radio134911_PlaylistManager.isLoading(this)) {
            l_expandable = Playlist.isExpandable(this, R.array.Radio134911_track_types, R.array.Radio134911_track_files);
            if (l_expandable) {
            	should_refresh = true;
                // Maximum age of the saved playlist file: 86400000 ms (24 hours) normally, 0 when
                // a track info dialog is pending or showing.
                long l = (!is_track_info_showing) && (!trackInfoPending) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.LOAD", null, this, Radio134911_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134911_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
                startService(loadIntent);
            } else {
                // A playlist that is not expandable is built at once from the resource arrays and
                // shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134911/radio_playlist_28";
                expander = expander.fromResources(this, R.array.Radio134911_track_files, R.array.Radio134911_track_titles, R.array.Radio134911_track_descriptions, R.array.Radio134911_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
            	l_expandable = Playlist.isExpandable(this, R.array.Radio134911_track_types, R.array.Radio134911_track_files);
                should_refresh = l_expandable;
            }
            if (Radio134911_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 tells applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it on every show.
     */
    @Override
	protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.track_info_view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.track_info_view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so a restart does not
                                // reopen the dialog.
                                is_track_info_showing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                is_track_info_showing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so it is rebuilt next time; with no running fetch it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh is kept
     * only when should_refresh, and a progress request made before the menu existed is replayed
     * here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (should_refresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
	public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
	    super.onDestroy();
    }

	/**
	 * Options menu actions. Refresh saves the list position before reloading. The repeat items
	 * need a playlist. The shuffle items set flagHandled to false after applying the mode, so the
	 * superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean flagHandled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	flagHandled = true;
			    break;

		    case R.id.refresh:
		    	saveListState();
                reloadPlaylist();
			    getEventName();
			    getActivityTitleForAnalytics();
			    flagHandled = true;
			    break;

		    case R.id.repeat_mode_all:
		        if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	flagHandled = true;
		        } else {
			        flagHandled = false;
			    }
			    break;

		    case R.id.repeat_mode_off:
		        if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.OFF, null);
		        	flagHandled = true;
		        } else {
			        flagHandled = false;
			    }
			    break;

		    case R.id.repeat_mode_single:
		        if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	flagHandled = true;
		        } else {
			        flagHandled = false;
			    }
			    break;

		    // Share text prefers what the service reports: its now playing text (unless it is the
		    // no_track text) plus the uri of a remote item. Failing that it uses the screen's
		    // current item, and finally the app name.
		    case R.id.share:
		    {
		        String str = "";
		        if ((audioService != null) && (audioService.hasTrack())) {
		            String currentTitle = audioService.getNowPlayingText();
		            if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track))))
		                str = getString(R.string.listening_to, currentTitle);
		            AudioItem currentItem = audioService.getCurrentItem();
		            if ((currentItem != null) && (currentItem.isRemote())) {
		                if (str.length() > 0)
		                    str = str + " ";
		                str = str + currentItem.uri;
		            }
		        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		            str = getNowPlayingText(playlist.getCurrentItem());
		        }
		        if (str.length() == 0)
		            str = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
		        Intent intent = new Intent("android.intent.action.SEND");
		        intent.setType("text/plain");
		        intent.putExtra("android.intent.extra.TEXT", str);
		        startActivity(intent);
		        flagHandled = true;
		        break;
		    }

		    case R.id.shuffle_mode_off:
		    	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		        flagHandled = false;
		        break;

		    case R.id.shuffle_mode_on:
		    	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		        flagHandled = false;
		        break;

		    case R.id.stop:
			    if (audioService != null) {
				    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			    }
			    flagHandled = true;
			    break;

			default:
		    	flagHandled = false;
			    break;
		}

		return flagHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
	  	retaining_instance = false;
	}

    /**
     * Fills the managed dialogs before each show. For track info, each section (artist, album,
     * year, shoutcast, description) is shown with its heading and divider only when its text is
     * non-empty, and the title falls back to track_has_no_title.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
	    super.onPrepareDialog(id, dialog);
	    if (id == DIALOG_TRACK_INFO) {
	        if ((is_track_info_showing) && (track_info_view != null)) {
	            TextView titleText = (TextView)track_info_view.findViewById(R.id.title_text);
	            if (titleText != null)
	                titleText.setText((track_info_title != null) && (track_info_title.length() > 0) ? track_info_title : getString(R.string.track_has_no_title));
	            View artistHeading = track_info_view.findViewById(R.id.artist_heading);
	            View artistLine = track_info_view.findViewById(R.id.artist_line);
	            TextView artistText = (TextView)track_info_view.findViewById(R.id.artist_text);
	            if ((track_info_artist != null) && (track_info_artist.length() > 0)) {
	                if (artistHeading != null)
	                    artistHeading.setVisibility(View.VISIBLE);
	                if (artistLine != null)
	                    artistLine.setVisibility(View.VISIBLE);
	                if (artistText != null) {
	                    artistText.setText(track_info_artist);
	                    artistText.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (artistHeading != null)
	                    artistHeading.setVisibility(View.GONE);
	                if (artistLine != null)
	                    artistLine.setVisibility(View.GONE);
	                if (artistText != null) {
	                    artistText.setVisibility(View.GONE);
	                }
	            }
	            View albumHeading = track_info_view.findViewById(R.id.album_heading);
	            View albumLine = track_info_view.findViewById(R.id.album_line);
	            TextView albumText = (TextView)track_info_view.findViewById(R.id.album_text);
	            if ((track_info_album != null) && (track_info_album.length() > 0)) {
	                if (albumHeading != null)
	                    albumHeading.setVisibility(View.VISIBLE);
	                if (albumLine != null)
	                    albumLine.setVisibility(View.VISIBLE);
	                if (albumText != null) {
	                    albumText.setText(track_info_album);
	                    albumText.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (albumHeading != null)
	                    albumHeading.setVisibility(View.GONE);
	                if (albumLine != null)
	                    albumLine.setVisibility(View.GONE);
	                if (albumText != null) {
	                    albumText.setVisibility(View.GONE);
	                }
	            }
	            View yearHeading = track_info_view.findViewById(R.id.year_heading);
	            View yearLine = track_info_view.findViewById(R.id.year_line);
	            TextView yearText = (TextView)track_info_view.findViewById(R.id.year_text);
	            if ((track_info_year != null) && (track_info_year.length() > 0)) {
	                if (yearHeading != null)
	                    yearHeading.setVisibility(View.VISIBLE);
	                if (yearLine != null)
	                    yearLine.setVisibility(View.VISIBLE);
	                if (yearText != null)
	                {
	                    yearText.setText(track_info_year);
	                    yearText.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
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
	            View shoutcastHeading = track_info_view.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = track_info_view.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView)track_info_view.findViewById(R.id.shoutcast_text);

	            if ((track_info_shoutcast != null) && (track_info_shoutcast.length() > 0)) {
	                if (shoutcastHeading != null) {
	                    shoutcastHeading.setVisibility(View.VISIBLE);
	                }
	                if (shoutcastLine != null) {
	                    shoutcastLine.setVisibility(View.VISIBLE);
	                }
	                if (shoutcastText != null) {
	                    shoutcastText.setText(track_info_shoutcast);
	                    shoutcastText.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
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

	            View descriptionHeading = track_info_view.findViewById(R.id.description_heading);
	            View descriptionLine = track_info_view.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView)track_info_view.findViewById(R.id.description_text);
	            if ((track_info_description != null) && (track_info_description.length() > 0)) {
	                if (descriptionHeading != null)
	                    descriptionHeading.setVisibility(View.VISIBLE);
	                if (descriptionLine != null)
	                    descriptionLine.setVisibility(View.VISIBLE);
	                if (descriptionText != null) {
	                    descriptionText.setText(track_info_description);
	                    descriptionText.setVisibility(View.VISIBLE);
	                    // The scroll offset is applied in a posted runnable so it runs after the
	                    // dialog has laid out its text.
	                    final ScrollView scrollView = (ScrollView)track_info_view.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
	                        scrollView.post(new Runnable() {
	                            @Override
	                            public final void run() {
	                                scrollView.scrollTo(0, track_info_scroll_y);
	                            }
	                        });
	                    }
	                }
	            }
	            else {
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
	        }
	    } else if (id == DIALOG_PROGRESS) {
	        // For the progress dialog the fetch starts here, chosen by item type. A live stream
	        // gets a metadata fetch unless its uri equals Last_07, in which case empty metadata is
	        // shown at once. An asset is read through an AssetFileDescriptor, and anything else is
	        // read as a stream by uri.
	        AudioItem item = this.gettingTrackInfoItem;
	        if (item != null) {
	            if (item.type.isLiveStream()) {
	                if (shouldFetchMetadata(item.uri)) {
	                    this.gettingTrackInfoItem = item;
	                    Radio134911MetadataListener callback = new Radio134911MetadataListener(this, item);
	                    MetadataTask shoutcastTask = new MetadataTask(callback);
	                    trackInfoTask = shoutcastTask;
	                    shoutcastTask.execute(new String[]{item.uri});
	                    return;
	                }
	                showTrackInfo(item, TrackMetadata.empty());
	                return;
	            }
	            this.gettingTrackInfoItem = item;
	            Radio134911TrackInfoListener callback = new Radio134911TrackInfoListener(this, item);
	            if (item.isAsset()) {
	                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
	                trackInfoTask = assetTask;
	                try {
	                    String url = item.uri;
	                    // Asset path is the playlist folder joined with the uri: folder
	                    // Radio134911/radio_playlist_28 and uri x.mp3 give
	                    // Radio134911/radio_playlist_28/x.mp3; an empty or null folder uses the
	                    // uri alone.
	                    String folder = playlist != null ? playlist.folder : "Radio134911/radio_playlist_28";
	                    String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
	                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    trackInfoTask = null;
	                    this.gettingTrackInfoItem = null;
	                    if (mHandler != null) {
	                        mHandler.post(new Radio134911TrackInfoWithoutTags(this, item));
	                    }
	                }
	                return;
	            }
	            StreamInfoTask urlTask = new StreamInfoTask(callback);
	            trackInfoTask = urlTask;
	            urlTask.execute(new String[]{item.uri});
	            return;
	        }
	        // With no item to fetch, a failure runnable is posted instead.
	        if (mHandler != null) {
	            mHandler.post(new Radio134911TrackInfoFailure(this));
	        }
	    }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answers for the three sound actions: a non-empty result whose first entry
     * is 0 (PERMISSION_GRANTED) runs the pending action. The pending values are cleared afterwards
     * in every case, unknown codes included.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
	protected void onRestart()
    {
        super.onRestart();
        if (l_expandable)
            AdManager.refresh();
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onResume()
    {
	    super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears it.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance()
    {
	    retaining_instance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the track info state under the same keys onCreate reads. The dialog's scroll offset is
     * captured only while it is showing; otherwise it is not written, and onCreate falls back to
     * 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", Last_07);
        outState.putBoolean("ShowingTrackInfo", is_track_info_showing);
        if ((is_track_info_showing) && (track_info_view != null)) {
            View scrollView = track_info_view.findViewById(R.id.scrollview);
            if (scrollView != null) {
                track_info_scroll_y = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", track_info_scroll_y);
            }
        }
        outState.putString("TrackInfoTitle", track_info_title);
        outState.putString("TrackInfoAlbum", track_info_album);
        outState.putString("TrackInfoArtist", track_info_artist);
        outState.putString("TrackInfoYear", track_info_year);
        outState.putString("TrackInfoShoutcast", track_info_shoutcast);
        outState.putString("TrackInfoDescription", this.track_info_description);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", should_refresh);
        outState.putBoolean("PlaylistIsExpandable", l_expandable);
        outState.putString("StatusText", c);
    }

    /**
     * Binds to AudioService with a START action and player type 3 unless already bound or binding,
     * then registers each of the three local receivers once; onStop undoes this. The final
     * updatePlaybackState covers a service that is already bound.
     */
    @Override
	public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!boundPlayer) && (!is_binded))
        {
            is_binded = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackState();
    }

    /**
     * Mirror of onStart. An expandable playlist is saved unless a save is already running. Cached
     * views are dropped so the next start looks them up again, and refresh progress is hidden.
     */
    @Override
	public void onStop()
    {
        super.onStop();
        if ((l_expandable) && (!Radio134911_PlaylistManager.isSaving(this)))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (boundPlayer) {
            unbindService(playbackConnection);
            boundPlayer = false;
            is_binded = false;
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
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekbar != null) {
            seekbar.removeCallbacks(progressUpdater);
        }
        tracktitleView = null;
        seekbar = null;
	    hideRefreshButton();
    }

    /**
     * A swatch of -1 means none and keeps the current controls background; the text color is
     * applied either way.
     */
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * playlist with repeat OFF and the current shuffle mode, sync it with the service and redraw.
     * LOADED also saves it and refreshes the controls, while EXPANDED hides the refresh progress.
     * NOT_LOADED starts a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // Decided before playlist is replaced, by comparing the service's playlist with
                // the old one.
                boolean playlist_is_playing = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode tmp_repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode tmp_shuffle_mode = getPlaylistMode();
                Playlist tmp_playlist = Radio134911_PlaylistManager.getLoadedPlaylist();
                if (tmp_playlist != null) {
                    playlist = tmp_playlist;
                    playlist.repeatMode = tmp_repeat_mode;
                    playlist.shuffleMode = tmp_shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was on the old playlist, it is given the new instance
                    // directly, with player type 3.
                    if (playlist_is_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                reloadPlaylist();
                return;
            }
            if ("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                boolean playlist_is_playing = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode tmp_repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode tmp_shuffle_mode = getPlaylistMode();
                Playlist tmp_playlist = Radio134911_PlaylistManager.getLoadedPlaylist();
                if (tmp_playlist != null) {
                    playlist = tmp_playlist;
                    playlist.repeatMode = tmp_repeat_mode;
                    playlist.shuffleMode = tmp_shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlist_is_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshButton();
                return;
            }
            // Only ERROR broadcasts reach the status handling; SAVED is ignored. The status extra
            // must be a PlaylistStatus constant name, since valueOf throws
            // IllegalArgumentException otherwise.
            if ((!"com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s))
                    && ("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.ERROR".equals(s))) {
                String input = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (input != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(input);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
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
	 * Mirrors service broadcasts into the controls, ignoring every one of them while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();

        	if (!isPlayingThisPlaylist())
        	{
        		return;
        	}

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(s))
            {
                // The STATE extra must be a PlaybackState constant name; valueOf throws on any
                // other value, null included.
                String state_string = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state_string))
                {
                    // Preparing shows the pause button early and resets the time to 0:00; Stopped
                    // clears the title unless it already reads no_track; Paused shows play and
                    // blinks the time.
                    case Preparing:
                	    if (audioService != null)
                	    {
                		    setTrackTitle(audioService.getNowPlayingText());
                	    }
                        updatePlaybackControls(true);
                        stopBlinking();
                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlaybackControls(false);
                        stopBlinking();
                        if (c != null && !c.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackState();
                        updatePlaybackControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                		updatePlaybackControls(false);
                		startBlinking();
                        break;

                    default:
                        break;
                }
                // Redraws the list so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(s))
            {
                // The broadcast position drives both the seekbar and the text; without a seekbar
                // only the text changes.
                if (seekbar != null)
                {
                    int tmp = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(tmp);
                    setCurrentTimeText(formatTime(tmp));
                    return;
                }
                int i = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(i));
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String now_playing_text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a non-empty text is
                // blanked unless the title already reads no_track.
                if (now_playing_text == null || now_playing_text.length() == 0)
                    now_playing_text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && c != null && !c.equals(getString(R.string.no_track)))
                    now_playing_text = "";
                setTrackTitle(now_playing_text);
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(s))
            {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(s))
            {
                // An error message replaces the title; broadcasts without a message are ignored.
                String str = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (str == null)
                    return;
                setTrackTitle(str);
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with current
     * playback, off the main thread. activity must be set before execute. doInBackground returns
     * whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio134911 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service, each track goes through three checks: cached flag against file,
                // queued or stale playing state, and the state of the track now playing.
                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // track counts as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int k = 0; (k < count) && (!isCancelled()); k++)
                    {
                        AudioItem curItem = activity.playlist.getItem(k);
                        if (curItem == null)
                            continue;
                        String curUrl = curItem.uri;
                        boolean isCurrent = curItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(curUrl))
                        {
                            CacheItem curCacheItem = activity.audioCacheService.getItem(curUrl);
                            // A track flagged cached loses the flag when caching is off or its
                            // file is gone. Example: cached true and file deleted gives
                            // setItemFlag false and changed true.
                            if (curCacheItem.cached)
                            {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(curCacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(curUrl, false);
                                    changed = true;
                                }
                            }
                            else if (curCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED track without the flag gets it when caching is on
                                // and the file exists; otherwise it falls back to NONE.
                                if (cacheEnabled && activity.isCachedFileAvailable(curCacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(curUrl, true);
                                else
                                    activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = curCacheItem.state;
                            // With auto download on, a QUEUED downloadable track that is not live
                            // is queued again. A track still marked PLAYING or STREAMING that is
                            // not the service's current one is set to STOPPED.
                            if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((curItem.isDownloadable()) && (!curItem.type.isLiveStream()))
                                    activity.audioCacheService.queueDownload(curItem.uri);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isActive) || (!isCurrent)))
                            {
                                activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves it as it is.
                        if ((isActive) && (isCurrent))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flag against file check runs; playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    for (int j = 0; (j < count) && (!isCancelled()); j++)
                    {
	                    AudioItem curItem = activity.playlist.getItem(j);
	                    if (curItem == null)
		                    continue;
	                    String curUrl = curItem.uri;
	                    if (!activity.audioCacheService.isTracked(curUrl))
		                    continue;
	                    CacheItem curCacheItem = activity.audioCacheService.getItem(curUrl);
	                    if (curCacheItem.cached)
	                    {
		                    if (cacheEnabled && activity.isCachedFileAvailable(curCacheItem.fileName))
			                    continue;
		                    activity.audioCacheService.setItemFlag(curUrl, false);
	                    }
	                    else
	                    {
		                    if (curCacheItem.state != CacheItem.CacheState.DOWNLOADED)
			                    continue;
		                    if (cacheEnabled && activity.isCachedFileAvailable(curCacheItem.fileName))
			                    activity.audioCacheService.setItemFlag(curUrl, true);
		                    else
			                    activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.NONE);
	                    }
	                    changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
	    protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; a cancelled run, or one with no
            // changes, leaves the list as it is.
            Boolean changed = (Boolean)result;
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
