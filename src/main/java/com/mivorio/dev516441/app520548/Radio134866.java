/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * playlist is built either directly from resource arrays in onCreate, or by
 * Radio134866_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. After onStart binds the service, playerConnection hands the playlist to
 * it and may auto-play a track. From then on, AudioServiceReceiver and progressRunnable keep the
 * title, time and play/pause controls in step with the service. Row context menus open a
 * track-info dialog (fetched in onPrepareDialog and delivered through showTrackInfo), set a track
 * as a ringtone after storage and write-settings permission round trips, share a track, or send
 * download and cache commands.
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
 * Implements three interfaces: it handles clicks on the control buttons, and it serves as both the
 * track-click listener and the context-menu builder for PlaylistAdapter rows. The three `this`
 * arguments passed in refreshPlaylistAdapter connect the adapter to these callbacks.
 */
public class Radio134866 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; both sides must use
     * the same constant, or the value is silently lost across a restore.
     */
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    /**
     * Holds a Parcelable AudioItem. It is written only while a track-info fetch is outstanding,
     * and its presence on restore forces restoringTrackInfo to true in onCreate.
     */
    private static final String PENDING_TRACK_STATE = "GettingTrackInfo";
    private static final String PROGRESS_WANTED_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";

    /**
     * Ids for the managed-dialog API: showDialog leads to onCreateDialog once per id and to
     * onPrepareDialog on every show. Any other id falls through to the superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PREPARING_TRACK_INFO = 3;

    /**
     * A SharedPreferences file separate from getPreferences(): repeat and shuffle modes are stored
     * here, while the list position and playback state go to the activity's own preferences in
     * saveListPosition.
     */
    private static final String PLAYER_PREFERENCES_NAME = "com.mivorio.dev516441.app520548.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the audio service's current track. It returns true when any record
     * changed, so onPostExecute can redraw the rows. The activity field must be assigned before
     * execute, because doInBackground dereferences it directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio134866 activity;

        @Override
        protected final void onPostExecute(Boolean result) {
            // The adapter is refreshed only when the pass was not cancelled and reported a change;
            // a cancelled task from onStop never touches the views.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing...
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Becomes true whenever a cache flag or state is written; iterations that change
            // nothing skip the assignment through continue.
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When caching is disabled, downloading is false, so the checks below clear every
                // cached flag and move every DOWNLOADED item back to NONE without looking at the
                // disk.
                boolean downloading = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playlistLoaded tells whether the service is playing this playlist. When it
                    // is not, currentTrack is the empty item, so matches stays false for every row
                    // and no row is marked as current.
                    boolean playlistLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (playlistLoaded) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) in onStop ends the
                    // scan between items rather than after the whole list.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean matches = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.isTracked(url)) {
                            // First check if it's selected and downloaded but no longer has a cached file (e.g. the file was deleted on the SD card)
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A record flagged as cached but whose file is gone (or caching is
                            // off) loses the flag. Example: the flag is true, the file was removed
                            // from storage, so hasCachedFile is false and the flag is cleared.
                            if (cacheItem.cached) {
                                if (!(downloading && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (downloading && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Now check cache state against service state and progress
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, QUEUED items are submitted again, but only
                            // those that are downloadable and not live streams, since a live
                            // stream has no finite file to fetch.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {        // Note: leave paused track marked as paused
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track is moved to STOPPED. A PAUSED row is
                                // left as it is, as the trailing note says.
                                if (!playlistLoaded || !matches) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Now, if playing the playlist, update the currently playing track
                        if (playlistLoaded && matches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                }
                else { // no audio service so just make sure filenames still exist and if not set to not downloaded
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(downloading && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloading && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * cacheClient is cleared when the cache service disconnects; cacheBound mirrors the connection
     * state set in cacheConnection.
     */
    private CacheConnectionTask cacheClient;
    private boolean cacheBound;
    /**
     * -1 until onCreate fills it from AppInfo.getAccentColor. The same value is later passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int fallbackSourceId = -1;

    /**
     * Together with pendingTrackIndex, this records a ringtone/notification/alarm request across
     * the asynchronous permission and settings callbacks; -1 in both means no request is pending.
     * The type values 1, 2 and 3 also serve as the permission request codes.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType audioSource = PlayerType.STREAM;
    /**
     * One Toast instance is reused by showToast so that repeated toggles replace the message
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * ARGB default with alpha 0xDF over white, used until applyToolbarColor resolves a theme or
     * swatch color.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarTextColorAlt = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind already
     * requested, so onStart does not issue a second bindService while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when an entry is handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * True when the track arrays can be expanded by the playlist manager; it decides between async
     * loading and building the list inline. It is also saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play of the first track, allowed only on a fresh launch that did not come from the
     * notification; it is cleared once used.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner should show but the menu item does not exist yet.
     * onCreateOptionsMenu consults it and shows the action once the item is inflated.
     */
    private boolean progressWanted;
    /**
     * Controls whether the refresh item stays in the options menu; it is true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean trackInfoBlinking = false;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo uses it to move
     * callback results onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int startRotation = -1;

    private Playlist playlist;
    private String statusText;
    private SeekBar seekBar;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It takes precedence over
     * autoPlayFirst and is reset once consumed.
     */
    private int autoPlayTrack = -1;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved on rotation and re-applied in onPrepareDialog;
     * showTrackInfo resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog, and
     * it is cleared when the result arrives, the progress dialog is cancelled, or the asset cannot
     * be opened.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI by isNewHtml; a URI equal to it skips the metadata fetch.
     * Volatile, so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    // Blink timer for current time
    private Blinker trackInfoBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((trackInfoBlinking) ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinking = !trackInfoBlinking;
            }
        }
    });

    // Seekbar progress updater
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // If we have a seekbar, just update its position
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position; the display is reset to the
                    // start instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else // Not playing...reset to beginning
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes to whichever view drove this pass. onStop removes the
                        // runnable from both currentTimeView and seekBar, so either chain is
                        // ended.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // No seekbar, just update the time
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Connect (and disconnect) from the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The reference can yield null, which is why the following blocks re-check
            // audioService before using it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If playing playlist and paused, start blinking to show paused state
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                // If already playing something, don't override
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service has nothing loaded, it receives this playlist but is told not to
                // auto-start, so connecting alone never starts audio.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The same value 3 is sent as the PLAYER_TYPE extra in onStart and onClick;
                    // keep them identical.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(audioPlaylist)) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance, so its current index and playback state drive the
                    // rows. The adapter is pointed at that same object.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // The && binds first, so this reads stopped || (paused && different playlist).
                    // Example: paused in this same playlist does not restart, while stopped always
                    // starts the requested track.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared so that later reconnects or playlist reloads do not
                    // trigger auto-play again.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    // Connect to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The shared file name is set before mergeAndDelete is called with the
            // activity-specific file name, so the merge is issued against the already selected
            // current file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134866_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Resource array of class names that the superclass consults to find this activity's parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134866_activity_title);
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
     * Overridden with an empty body, so no superclass handling runs when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the index saved by saveListPosition, defaulting to 0. It is called from
     * refreshPlaylistAdapter after the adapter is set, so the scroll applies to the new data.
     */
    private void restoreListPosition() {
        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index. It
     * runs from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list or one row taller than the screen; 0 is stored in that case.
            if (topItem == -1) {
                topItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);

                    // Save playlist and player state
                    if (playlist != null) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit changes!
                    editor.commit();
                }
            }
        }
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound after the
     * write-settings check has passed. Without external storage permission, the request is
     * recorded and permission is asked for using the type as the request code, so
     * onRequestPermissionsResult cases 1 to 3 finish the job. With permission, the track is handed
     * on at once.
     */
    private void setAsSound(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio134866.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio134866.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks again only on OK, reading the type back from
                // pendingPermissionType. Cancel or any other button forgets the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio134866.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio134866.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else // Permission is granted
        {
            // Permission request types 1, 2, 3 map to ringtone, notification and alarm sound types 1, 2, 4
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On API 23 and later, modifying system settings needs the user-granted
     * Settings.System.canWrite permission; earlier versions grant it from the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio134866.this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the pending request and, on OK, opens the system write-settings screen with request
     * code 50. onActivityResult checks code 50 and replays setAsSound if the permission was
     * granted there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
       pendingPermissionType = type;
       pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings screen directly on this application's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts. Example:
     * TYPE_NOTIFICATION becomes the notification_sound string. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, storage, playlist, index, live stream and phone capability, stopping with
     * a toast at the first failure. The surviving item, its folder and the type are then passed to
     * SetRingtoneService, whose outcome arrives as RINGTONE_SET or ERROR broadcasts to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // If no phone and trying to use ringtone, just say can't set on wifi device
                if (!hasPhone() && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the controls and list, restores saved state, reads the launch intent, then either
     * starts async playlist loading or builds the playlist inline. Service binding is left to
     * onStart, so the playlist may exist before the service connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134866_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(View.NO_ID) leaves the inflated layout root with its own id rather
            // than replacing it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached; updateControls uses the same lazy
        // pattern.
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

        // The layout must contain R.id.recycler; the following calls dereference it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackSourceId == -1) {
            fallbackSourceId = AppInfo.getAccentColor(this);
        }

        // Check if restoring, and if so, restore the track info
        boolean restoringTrackInfo;
        // A non-null pendingTrack means a track-info fetch was in flight at rotation, so track
        // info counts as being restored even if the dialog was not yet showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            pendingTrack = savedInstanceState.getParcelable(PENDING_TRACK_STATE);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            // The last title text is put back into the title view so the status line survives
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean(PROGRESS_WANTED_STATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
        }
        else {
            restoringTrackInfo = false;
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
        // Example: a rotation restores a bundle, giving false; launching from the notification
        // also gives false; only a plain fresh start auto-plays the first track.
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        // See if we have a playlist to load (or one currently loading)
        if (!Radio134866_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134866_track_types, R.array.Radio134866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless track info is being restored
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? (24 * 60 * 60 * 1000L) : 0L;
                // Send intent to playlist service to load the playlist from file
                Intent playlistIntent = new Intent("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.action.LOAD", null, this, Radio134866_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134866_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(playlistIntent);
            }
            else {
                // Expand playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134866/radio_playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio134866_track_files, R.array.Radio134866_track_titles, R.array.Radio134866_track_descriptions, R.array.Radio134866_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same value expandPlaylist assigns,
                // so both build paths produce the same id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Loading...
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio134866_track_types, R.array.Radio134866_track_files);
            }
            // If expanding, show refresh action
            if (Radio134866_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save start rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the theme's toolbar text color is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called from the track-info listener objects with the finished result. Task and pending state
     * are cleared at once, while the dialog work is posted to the handler so it runs on the main
     * thread. Inside the post, the progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata data) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PREPARING_TRACK_INFO);
                    applyTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog strings from the item and optional stream metadata. Artist, album and year
     * are always blanked here, so those sections stay hidden in onPrepareDialog for this activity.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata data) {
        String shoutcastString;
        // The second test is a reference comparison against TrackMetadata.empty(), not a content
        // comparison.
        if ((data != null) && (data != TrackMetadata.empty())) {
            String lineSep = System.getProperty("line.separator");
            // Example: item "Jazz Stream" with song "Blue" gives "Jazz Stream", a blank line, then
            // "Blue"; an empty song title leaves just "Jazz Stream".
            trackInfoTitle = (data.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + data.getSongTitle() : item.title;
            // A non-zero status selects the online string; the listener counts and bitrate fill
            // the format arguments of the following lines.
            shoutcastString = getString((data.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, data.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, data.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, data.bitrate);
        } else {
            trackInfoTitle = item.title;
            // An empty string hides the Shoutcast section of the dialog.
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null or empty name and a missing cache service all give false before any filesystem
     * access; otherwise the name is resolved through the cache service's path.
     */
    private boolean hasCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist matches this one. The service
        // receivers and updatePlaybackUi use it to ignore playback of other lists.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    // See whether last result was bad html
    private boolean isNewHtml(String html) {
        // Null gives false, so a missing URI never triggers a metadata fetch.
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(PENDING_TRACK_STATE, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(PROGRESS_WANTED_STATE, progressWanted);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    /**
     * Builds each dialog once; after that Android reuses it until removeDialog. trackInfoView is
     * kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not restore the dialog.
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
            case DIALOG_PREPARING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and drops the
                        // pending track. removeDialog discards the dialog instance so the next
                        // request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PREPARING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Runs before every show. For the info dialog it fills five sections, hiding each heading,
     * divider and text whose string is empty. For the progress dialog it starts the fetch for
     * pendingTrack, so callers must set pendingTrack before showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skips filling when the dialog is shown without active info or before its view
                // exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    // An empty or missing title is replaced with the track_has_no_title string.
                    v.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrolling before layout has no content height to move within.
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
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PREPARING_TRACK_INFO:
                // Three fetch paths: live streams read stream metadata, bundled assets are read
                // from a file descriptor, and other items are read from their URI. Each stores its
                // task in trackInfoTask so the progress dialog can cancel it.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Internet streams get their info from the stream metadata
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadHtml is not fetched again; the dialog is
                        // shown at once with empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            Radio134866MetadataListener callback = new Radio134866MetadataListener(this, item);
                            MetadataTask streamInfoTask = new MetadataTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            // No untried URI, so treat it as a normal stream
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        Radio134866TrackInfoListener callback = new Radio134866TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "Radio134866/radio_playlist_2" and uri "a.mp3"
                                // give "Radio134866/radio_playlist_2/a.mp3"; a null or empty
                                // folder leaves the uri alone.
                                String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                                // openFd throws when the asset is missing or stored compressed;
                                // the catch below then shows the dialog without tags.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio134866TrackInfoWithoutTags(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask urlTask = new StreamInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending track, for example a dialog re-shown after its request was
                    // dropped; the failure runnable is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Radio134866TrackInfoFailure(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be the same
     * object after adoption, and stores the mode name under PLAYLIST_MODE_KEY. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Update service playlist
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes through the service's setter rather than its playlist field, then to the
     * local playlist, and its name is stored under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update player and UI playlists, plus save in settings
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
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

    // Apply toolbar color to UI
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;
            // Change playdeck color
            LinearLayout ctlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (ctlsView != null) {
                ctlsView.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(fgColor);
    }

    /**
     * Resolves the primary text color from the argument or the toolbar theme, derives the
     * secondary color from the theme, then tints the play, pause and stop icons and colors the
     * title and time text.
     */
    private void applyToolbarColor(int fgColor) {
        if (fgColor == -1) {
            // If no swatch, use default theme color
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            toolbarTextColor = fgColor;
        }
        // Secondary text color
        toolbarTextColorAlt = toolbarTextColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        v = (ImageView)findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Retries loading the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view is missing, so onSaveInstanceState still saves
        // the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up lazily and may be absent from the radio controls layout; the
        // time text is reset either way.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (trackInfoBlinker != null) {
            trackInfoBlinker.start();
        }
    }

    private void stopBlinking() {
        // The time view is forced visible after stopping, so a blink cycle cannot leave the time
        // hidden.
        if (trackInfoBlinker != null && currentTimeView != null) {
            trackInfoBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateControls(boolean playing) {
        // Pause shows only when playing and when the service is on this playlist. Example: another
        // list playing still shows play here.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starting shuffle mode for freshly built or loaded playlists, and the fallback for the
     * shuffle toggle when no playlist exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES_NAME, MODE_PRIVATE);
    }

    // TrackSelectListener interface
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Registered in onStart for the result broadcasts of SetRingtoneService; both outcomes are
     * accepted and produce no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Receives the playlist manager's results. A load or expansion replaces the playlist and syncs
     * it to the service, a failed load starts an expansion, and an expansion error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if we're already playing the playlist so we can defer setting new list
                boolean isPlayingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Get current shuffle and repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio134866_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the new list's current index and state with the service's track
                    // before the adapter redraws, so the playing row stays marked.
                    selectPlaylistTrack(playlist);

                    // Update the view
                    refreshPlaylistAdapter();
                    // Loaded lists are written back here; expanded lists are not saved again
                    // because the expand request asked the manager to save after expanding.
                    savePlaylist();
                    // If playlist is playing, update the audio service
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refresh playback UI if it's ready
                    updatePlaybackUi();

                    // If playlist is playing and paused, start blinking to show paused state
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist wasn't loaded, start expanding it
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if we're already playing the playlist so we can defer setting new list
                boolean isPlayingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Get current shuffle and repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio134866_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistTrack(playlist);

                    // Update the view
                    refreshPlaylistAdapter();

                    // If playlist is playing, update the audio service
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no new playlist came back, so it cannot stay
                // stuck.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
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
     * Mirrors the audio service's broadcasts into the controls, time and title, but only while the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not playing the playlist, ignore these events
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState)
                {
                    // A new track is starting: the title is taken from the service, pause is
                    // shown, blinking stops and the position is reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();
                        // The title is cleared, unless it already shows the no_track text, which
                        // is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update view to show play/pause state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar
                if (seekBar != null) {
                    // The position is formatted by TimeFormatter and also applied to the seek bar
                    // when present; a missing extra gives 0.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // No seekbar, just update the time
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get now-playing text
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");

                // If we're not playing, either blank or set to "no track" depending on whether we're already showing it
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if ((playbackState == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text replaces the title line; a null message leaves the title
                    // unchanged.
                    setTrackTitle(errorMessage);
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
     * Syncs title, time and controls from the service, and does nothing when another playlist is
     * playing. Callers are the connect callback, onStart, the Playing broadcast, playlist loads
     * and playTrack.
     */
    private void updatePlaybackUi() {
        if ((audioService != null)) {
            // Just ignore if playing different file
            if (!isPlayingPlaylist()) {
                return;
            }
            if (audioService.hasTrack()) {
                // Set track title and current time
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else // Not playing...reset to beginning
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps a single progress chain; calling this twice
                    // would otherwise run two chains, each updating every second.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // Controls are updated even when the service has no track, so play is shown after a
            // stop.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Makes the incoming playlist point at the track the service is on, copies the service's
     * state, and hands the playlist to the service. If the service holds a different playlist that
     * does not match the new one, the method returns without touching the service.
     */
    private void selectPlaylistTrack(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals the old local one, the index search is
                // skipped and only the state is copied.
                if (!audioPlaylist.equals((Object) playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on in the new playlist
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the new list is searched by item, then by URI. Example:
                    // index 3 stale and the item found at 5 gives index 5.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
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
     * Creates or reuses the adapter, restores the saved scroll position and, if the service is
     * already connected, consumes any pending auto-play. With no service yet, the flags stay set
     * for playerConnection to handle.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134866));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as in playerConnection: stopped always plays, paused plays only if the
                // service holds another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
     * JSON file. A playlist with the same folder, source, modes and id is published through
     * setCurrentPlaylist first, and the refresh spinner shows until PLAYLIST_EXPANDED or an ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134866_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134866/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio134866_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134866_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134866_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134866_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134866_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134866_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, which therefore must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.action.SAVE", null,
                this, Radio134866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134866_playlist.json");
        Radio134866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view. If the menu has not been created yet, progressWanted
     * defers this until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        }
        else {
            // Show it once the menu item is available
            progressWanted = true;
        }
    }

    /**
     * progressWanted is cleared even without a menu item, so a later menu creation does not show a
     * spinner that is no longer needed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar when enabled. The refresh item is kept and
     * remembered only when the playlist is expandable, and a deferred spinner is shown now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle cases leave handled false, so super.onOptionsItemSelected also sees them. Repeat
     * changes count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Refresh the playlist
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String description = "";

                // Share text prefers what the service is playing, appending the stream URI for
                // remote items. Otherwise the playlist's current item is described, and finally
                // the app name is used.
                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if ((streamItem != null) && streamItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += streamItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackSourceId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items fall back to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)", followed by the URI if
     * the track is remote. With no title only the URI is used, and the result is always wrapped in
     * the listening_to format.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null)
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                description = title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
            else {
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasPhone() {
        TelephonyManager m = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as having a phone, so the ringtone entry is not
        // hidden on that account.
        return (m == null) || (m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Menu group ids: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        if ((playlist != null) && playlist.isValidIndex(id)) {
            AudioItem clickedItem = playlist.getItem(id);
            if (clickedItem != null) {
                menu.setHeaderTitle(clickedItem.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts from its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio134866.this,
                            audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, Radio134866.this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Radio134866.this,
                            audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next are sent to it; otherwise
                // only the local selection moves and the rows redraw.
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, Radio134866.this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, Radio134866.this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Invert the playlist shuffle setting
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Selects the row, hands the playlist to the service and sends a play intent for that index.
     * Nothing is sent when the adapter has no item there or the service is not connected. Without
     * a binding, the intent is also bound so playerConnection syncs the UI when it connects.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Clear the track title view so it'll be reinitialized by updatePlaybackUi
            trackTitleView = null;

            // Initialize UI
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If the permission was granted there,
        // the stored request is replayed through setAsSound, which may still ask for storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setAsSound. An empty grantResults means
     * the request was cancelled. The pending request is cleared after every result, including
     * codes forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Other permission requests. Forward them to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index assigned in onCreateTrackContextMenu; -1 marks items not
        // built there.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    // Setting pendingTrack before showDialog matters: onPrepareDialog starts the
                    // fetch from that field.
                    pendingTrack = track;
                    showDialog(DIALOG_PREPARING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Each sound type needs its allowed flag; write-settings permission is checked
                // first, and setAsSound then handles storage permission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String description = describeTrack(track);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackSourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: a play intent for this track and playlist is wrapped in a
            // PendingIntent that the cache service fires when the download finishes, together with
            // a PendingIntent that reloads the saved playlist. Each gets its own request code from
            // RequestCodes.next(), because PendingIntents whose intents differ only in extras
            // would otherwise resolve to the same one.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        int pendingIntentRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134866_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio134866_PlaylistManager.createLoadIntent(this, "Radio134866_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentRequestCode, serviceIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download only: with no bound cache service a start intent is sent
                        // without autoplay, otherwise the track is queued directly.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
            case 13:
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the service's current track of this playlist, so they
                // cannot affect other playback.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    // For the track playing now, the service position is reset too. For any other
                    // track only the cached progress returns to 0, and only with a bound cache
                    // service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent;
                        // otherwise the cached file is removed through the service.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognized group reports handled, even when its preconditions failed and nothing
        // happened.
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels an outstanding track-info fetch so its callback no longer targets this activity;
        // unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the scroll position and playback state persist before the activity can
        // be killed in the background.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ad refresh on return happens only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with PLAYER_TYPE 3 unless a bind is already in progress, then
     * registers the three receivers with the local broadcast manager, which delivers only
     * broadcasts sent inside this process. The closing updatePlaybackUi does nothing while
     * audioService is null.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioSource = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134866.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Radio134866_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound only if the connection completed; both flags are reset so onStart
        // binds again.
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
        // The progress chain may be posted on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Dropping the cached views forces fresh lookups after restart and lets updatePlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
}
