/*
 * Runs a radio-style playlist screen: it binds to AudioService to play tracks, lists them in a
 * RecyclerView through PlaylistAdapter, and mirrors playback in play/pause buttons, a time label
 * and a title line. The playlist is either built at once from resource arrays or requested from
 * Radio134918_PlaylistManager, whose LOADED and EXPANDED broadcasts hand back a playlist that is
 * then pushed into the service. AudioService broadcasts change the UI only while the service holds
 * a playlist matching this one, and a one-second ticker keeps the time label moving during
 * playback. onStart binds the service and registers three local receivers; onStop undoes both, and
 * an autoplay request is consumed by whichever of refreshList and onServiceConnected first finds
 * both a playlist and a service. Row context menus lead to ringtone setting behind settings-write
 * and storage permission flows, sharing, cache actions and a track-info dialog filled by
 * background tasks.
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
 * Acts as the click listener for the transport buttons and, through the adapter built in
 * refreshList with this activity passed three times, as the row-click and row-context-menu
 * listener that receives a track index.
 */
public class Radio134918 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use in this class.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds; serviceBinding is raised
     * as soon as bindService is issued so onStart does not bind a second time while a connection
     * is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; refreshList or
     * onServiceConnected plays it once and puts it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch (no saved state) that did not come from a notification; it asks
     * for track 0 once the playlist and service are both available, and is cleared after that
     * attempt.
     */
    private boolean autoPlayPending;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records a spinner request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is loaded through the manager rather than built from resources.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it picks the
     * load path in onCreate, triggers a save in onStop and an ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistCacheTask cacheTask;
    /**
     * These three flags gate both the ringtone, notification and alarm entries of the row context
     * menu and their handling in onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the share entry of the row menu, shareMenuVisible the share action in the
     * options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private CacheConnectionTask cacheSession;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean retainingInstance;
    private boolean blinkVisible = false;
    private String statusText;

    /**
     * Each run of the blinker flips the time label between visible and invisible, giving a
     * blinking clock while paused; Preparing, Playing and Stopped stop it and force the label back
     * to visible so it is never left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private final Handler handler = new Handler();
    /**
     * Reads the service position each pass; -1 means no position and shows 0:00. It reposts itself
     * 1000 ms later only while the service reports playing, so the chain ends by itself after a
     * pause or stop. It posts on the seek bar when one is held and otherwise on the time label,
     * which is why onStop removes it from both views.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };
    /**
     * One toast object reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private android.widget.Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int toolbarColor;
    private int toolbarTint = 0xdfffffff;
    int appLabelId = -1;
    /**
     * A ringtone request waiting for a permission answer: type 1, 2 or 3 for ringtone,
     * notification or alarm (the same values as the PERMISSION_RESULT constants and the context
     * menu groups) plus the row index; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Overwritten in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamSourceType = PlayerType.STREAM;

    /**
     * Track-info dialog contents; onSaveInstanceState stores them and onCreate restores them so
     * dialog 2 can be refilled by onPrepareDialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog, captured when state is saved and reapplied after the
     * description text is laid out; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * pendingItem is the row whose info is being fetched and pendingInfoTask the task doing it;
     * both are cleared when the info arrives, the fetch fails or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingInfoTask;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; once it is stored,
            // syncPlayerState refreshes title, time and buttons, and a service already paused on
            // this playlist restarts the blinking clock.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists: a non-empty service playlist that matches this one
            // replaces the local object, so activity, adapter and service share one instance with
            // its current index and state, while an empty or missing service playlist is replaced
            // by the local one. A non-empty service playlist that does not match is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Because && binds tighter than ||, a track starts when the service is stopped, or
                // when it is paused on some other playlist; a pause on this playlist is kept.
                // Example: autoPlayTrack 4 with the service paused on this playlist plays nothing,
                // yet the request is still reset to -1 so it is not retried.
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Right after binding, the cache service is told its current file and handed the
            // activity-specific cache file to merge and delete; audioCacheService is what
            // isCachedFilePresent, PlaylistCacheTask and the cache menu actions check before
            // calling the service directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134918_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache connection also drops cacheSession along with the bound flag.
            cacheSession = null;
        }
    };

    /**
     * True only when the service exists and its playlist matches this one; the receivers, the
     * controls and the prev/next buttons use this test to tell whether the service is busy with
     * this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds share text as title plus the non-empty parts among artist, album and year in
     * brackets. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); with only
     * an album B it gives Song (B). A remote item then gets a space and its uri appended.
     */
    private String itemTitle(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Every result, empty or not, goes through the listening_to format string before it is
        // returned.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Records the request as pending first, so the permission callbacks can find the type and row
     * later. With storage write already granted it sets the sound at once; otherwise it either
     * explains and asks, or asks straight away.
     */
    private void checkPermissionAndSet(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Type 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other type does nothing here but still clears the pending request.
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
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type doubles as the request code, so
                            // onRequestPermissionsResult receives 1, 2 or 3 and can pick the sound
                            // type from it.
                            ActivityCompat.requestPermissions(Radio134918.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
        } else {
            // Direct request with the type as request code; the outcome arrives in
            // onRequestPermissionsResult, which also clears the pending fields.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through the which argument;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playback is running on this playlist and the play button
     * otherwise, so a service busy with another list still shows play here. Buttons are looked up
     * lazily and skipped if the layout lacks them.
     */
    private void updateControls(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null argument always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the cache service turns the stored file
     * name into a full path and the file system decides whether it exists.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass that brings the cache service's records for each row into line with the
     * caching settings, the files on disk and what the player is doing; it returns true when any
     * record was changed so the list can be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Every read goes through owner instead of the enclosing activity, so the task works on
         * whichever activity this field points at.
         */
        Radio134918 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // Without a playlist or a bound cache service the task does nothing and returns false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean playingThis = false, sameItem = false;
                // keepCached reflects whether caching is enabled and autoQueue whether automatic
                // download is enabled; both are read once per pass.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;

                if (owner.audioService != null) {
                    playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    if (playingThis) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int n = owner.playlist.size();
                    String iUrl;
                    // The cancellation check runs before each row, so cancel(true) in onStop ends
                    // the loop between rows.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem iItem = owner.playlist.getItem(i);

                        if (iItem != null) {
                            iUrl = iItem.uri;
                            sameItem = iItem.isSameAs(currentItem);

                            if (owner.audioCacheService.isTracked(iUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(iUrl);

                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is gone. Example: keepCached false and
                                // cached true clears the flag and marks the pass as changed;
                                // caching on with the file present leaves it alone.
                                if (cacheItem.cached) {
                                    if (!keepCached || !owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(iUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(iUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemState(iUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // With automatic download on, a queued record is handed to the
                                // download queue, but only for downloadable rows that are not live
                                // streams.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (iItem.isDownloadable() && !iItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(iItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !sameItem) {
                                        owner.audioCacheService.setItemState(iUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The row the service is playing is marked STREAMING or PLAYING, or
                            // PAUSED when paused; this runs even for rows the cache service does
                            // not track.
                            if (playingThis && sameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(iUrl, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.audioCacheService.setItemState(iUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(iUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service there is no current item, so only the cached-flag and
                    // downloaded-state checks run.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem iItem = owner.playlist.getItem(i);

                        if (iItem != null) {
                            String iUrl = iItem.uri;

                            if (owner.audioCacheService.isTracked(iUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(iUrl);

                                if (cacheItem.cached) {
                                    if (!keepCached || !owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(iUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(iUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemState(iUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The result from doInBackground is unboxed here; a cancelled task or a pass that
            // changed nothing leaves the list as it is.
            Boolean result = (Boolean) o;
            if (!isCancelled()) {
                if (result) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Reacts to AudioService broadcasts while the service is on this playlist, updating title,
     * time, seek bar, buttons and blinking clock and redrawing rows after a state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored completely, so this screen never
            // shows another list's progress or errors.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name; a missing extra makes valueOf throw
                // a NullPointerException and an unknown name an IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button, takes the title from the service, stops
                    // the blink with the label visible and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing resynchronises title, time and ticker through syncPlayerState and
                    // ends any blink.
                    case Playing:
                        syncPlayerState();
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking clock.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after each state change because their look depends on playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent, which displays as the
                    // start of the track.
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; while the service is
                // stopped, a new non-empty text is turned into an empty title unless no_track is
                // on screen.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here.
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service holds no playlist the new one is handed over directly; otherwise
            // the current track and playback state are carried across.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals the local one, only the playback state is
                // copied; otherwise the service must be playing a list that matches the new one,
                // or it keeps its own playlist and nothing is handed over.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();

                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the new list is searched for that item, first as an item and
                    // then by uri. Example: old index 3 holding a different item, and the playing
                    // item found at 5 in the new list, makes 5 the new current index.
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list leaves its current index
                    // as it was.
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

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist becomes the local
     * one and is pushed to the service, a failed load starts an expansion, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service
                // against the previous list: true when the service has no playlist or one matching
                // it.
                boolean playingThis = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Every loaded playlist starts with repeat OFF and the activity's shuffle mode,
                // whatever the stored file contained.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio134918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved right away; savePlaylist publishes it to
                    // the manager before sending the SAVE request.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the controls and time are resynchronised, and a service
                    // paused on the new list restarts the blinking clock.
                    syncPlayerState();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is answered by expanding the playlist from the resource arrays,
                // which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio134918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same adoption as for a load, but without a save here, because the EXPAND
                    // request already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no playlist to offer.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, and an unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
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

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones only, telephony hardware; each failure shows its own long toast. On success
     * the item, the playlist folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int type) {
        Intent intent;

        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M apps need no runtime grant to write system settings, so the answer there is
     * always true.
     */
    private boolean canWriteSettings() {
        boolean can;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * Stores the request as pending, then asks for consent before opening the system screen that
     * grants settings-write access to this package.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        // Request code 50 is what onActivityResult waits for to resume the pending
                        // request.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored; other text replaces whatever the shared toast showed and
     * shows it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no palette colour: the text colour of the toolbar theme is used when
     * that attribute resolves, and the previous themeColor is kept when it does not. The toolbar
     * tint is then derived from themeColor, and play, pause, stop, title and time take that
     * colour.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolTheme));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        toolbarTint = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time label is looked up lazily because onCreate never stores it and the controls come
     * from an inflated stub.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Moves the local cursor first, even when no service is available, then starts the PLAY action
     * for that index with the playlist pushed to the service. Without a row item from the adapter
     * or a service nothing is started.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next syncPlayerState look it up again and
            // write the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same PLAY intent;
            // onServiceConnected will then sync the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Keeps the text in statusText, which is saved across recreation and consulted before the
     * title is blanked.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Always returns radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Publishes a placeholder playlist to the manager, with folder, source, shuffle, repeat OFF
     * and the activity class name as id, before sending EXPAND with the resource-array ids and the
     * playlist file name. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134918_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134918/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio134918_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134918_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134918_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134918_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134918_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134918_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls back
     * to the saved row. Autoplay runs only when a playlist and a service both exist; otherwise the
     * request stays for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134918);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist());

                    // Example: autoPlayTrack 2 with the service stopped plays row 2; if the
                    // service were playing, nothing would start but the request would still be
                    // reset.
                    if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With no track request and no pending fresh-launch play there is nothing more
                    // to do.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean playingThis = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the row saved by saveListPosition from the activity's own preferences, defaulting to
     * the top, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int currentIndex = 0;

        if (prefs != null) {
            currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        int currentIndex = 0;

        if (layoutManager != null) {
            currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * Shuffle and repeat modes go to this named preferences file, while list position and player
     * state use the activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode for playlists built, loaded or expanded by this activity and for
     * the shuffle toggle when there is no playlist.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Applies the mode to both the local playlist and the service's playlist object, since they
     * are not always the same instance, persists it as PLAYLIST_MODE and toasts any non-empty
     * message.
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
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode rather than by editing its playlist, then
     * to the local playlist, and is persisted as REPEAT_MODE.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Assumes telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; it hides the
     * ringtone menu entry and blocks ringtones on such devices.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Setting a sound needs external storage in the mounted state; read-only and every other state
     * count as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded as the spinner; without it the
     * request is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears any remembered request so a later menu creation does not start the spinner
     * again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when the title
     * view has been dropped, as after playTrack or onStop, so a newer broadcast title is not
     * overwritten.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The ticker is removed before posting so repeated syncs never leave two
                        // chains running at once.
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static holder, so the playlist is set there before
     * the SAVE request for the file is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.action.SAVE", null,
                this, Radio134918_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134918_playlist.json");
        Radio134918_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices from the adapter are ignored; any other index plays that row.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. An invalid index or a missing playlist yields an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes the entry: item id is the row and group id the action. An id of -1 and unknown
     * groups go to the superclass; every handled group returns true even when its guard blocked
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int index = item.getItemId();

        if (index != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // Stores the row and shows progress dialog 3, whose preparation starts the info
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);

                        if (listItem != null) {
                            pendingItem = listItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone, notification and alarm share one flow: without settings-write
                    // access the system screen comes first, and onActivityResult resumes with the
                    // storage permission check.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    // Shares plain text built from the row; a missing playlist or row only shows
                    // an error toast.
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem listItem = playlist.getItem(index);

                            if (listItem != null) {
                                String msg = itemTitle(listItem);

                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
                // Download-then-play for a downloadable non-live row: a PendingIntent for the PLAY
                // action carries the row, playlist id, manager prefix, title and a second
                // PendingIntent that reloads the playlist file, and the cache download is told to
                // fire it. Each PendingIntent gets its own request code from RequestCodes.next().
                case 11:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);

                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            int queueAndPlayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = listItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio134918_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio134918_PlaylistManager.createLoadIntent(this, "Radio134918_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, queueAndPlayRequestCode, playIntent, 0);

                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes through a DOWNLOAD intent that starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(listItem.uri, false, true, pending);
                                } else {
                                    intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", listItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent, for downloadable non-live rows only.
                case 12:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);

                        if (listItem != null && listItem.isDownloadable()) {
                            if (!listItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", listItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.queueDownload(listItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one the entry does
                // nothing.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem listItem = playlist.getItem(index);

                            if (listItem != null) {
                                audioCacheService.cancelDownload(listItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restarts a row from the beginning: for the current track of this playlist the
                // service position is reset as well as the cached progress, for any other row only
                // the cached progress, which needs a bound cache service. Rows are redrawn only
                // when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);

                        if (listItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", listItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(listItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Binds with the START action and player type 3 unless a binding exists or is in progress,
     * registers the three local receivers, then resyncs the UI with whatever service is already
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamSourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            Intent intent;

            serviceBinding = true;
            intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is nulled when unregistered in onStop, so these checks stop double
        // registration when onStart runs again.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out, but not while the manager is busy saving
        // or expanding.
        if (playlistExpandable && !Radio134918_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The ticker may be queued on either view, so both are cleared to keep it from running
        // while stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        // The title view and seek bar are dropped so they are looked up afresh after restart,
        // which also makes syncPlayerState rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This screen always reports that there is no current track to go to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text, ignoring the no_track placeholder, plus the
            // uri of a remote current item; without a service track it uses the playlist's current
            // row, and with nothing at all it falls back to the app name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = itemTitle(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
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
            // Stop is sent whenever a service exists, whatever playlist it is playing.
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
        // Unhandled cases fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Every value here is read back in onCreate under the same key, which keeps the track-info
     * dialog, title, spinner and refresh settings across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and has a scroll
        // view.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs each time the activity leaves the foreground, so the list position survives even
        // when onStop never comes.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Play pushes the playlist to the service and starts its current index (0 without a playlist);
     * pause and stop go straight to the service; prev and next drive the service when it plays
     * this list and otherwise just move the local cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new setting.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : currentShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a playlist without
                // a repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar's background as it is; the text colour is always
        // passed on to applyColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with its own icon when sharing is visible and
        // removed otherwise.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for manager-loaded playlists; keeping its reference lets
        // the spinner start now if it was requested before the menu existed.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134918_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 3 is the indeterminate progress shown while track info loads; cancelling it
            // cancels the task and drops the pending row.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Dialog 2 shows the info layout; closing it by OK or cancel clears
                // showingTrackInfo so it is not shown again after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields on every showing: the title falls back to
        // track_has_no_title, and each optional section shows its heading, rule and text only when
        // its value is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // Scrolling is posted so it happens after the new description has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem: a non-live asset uses AssetTrackInfoTask,
            // another non-live item StreamInfoTask, and a live stream MetadataTask when its uri
            // passes isNewHtml or empty metadata otherwise.
            AudioItem item = pendingItem;

            if (item != null) {
                if (!item.type.isLiveStream()) {
                    pendingItem = item;
                    Radio134918TrackInfoListener listener = new Radio134918TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        pendingInfoTask = task;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder Radio134918/radio_playlist_31 and uri a.mp3 open
                            // Radio134918/radio_playlist_31/a.mp3 from the assets; an empty folder
                            // leaves the uri as it is.
                            filePath = (folder != null && !"".equals(folder)) ? folder + "/" + filePath : filePath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio134918TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);

                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Radio134918MetadataListener listener = new Radio134918MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(listener);

                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        TrackMetadata info = TrackMetadata.empty();

                        showTrackInfo(item, info);
                    }
                }
            } else {
                // Without a pending item, for example after a failed restore, a failure runnable
                // is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Radio134918TrackInfoFailure(this));
                }
            }
        }
    }

    /**
     * Clears the pending fields at once, then on the main handler closes the progress dialog,
     * fills the trackInfo fields and shows dialog 2 with its scroll back at the top.
     */
    void showTrackInfo(AudioItem item, TrackMetadata info) {
        pendingInfoTask = null;
        pendingItem = null;

        final Handler handler = this.handler;
        final AudioItem infoItem = item;
        final TrackMetadata trackMetadata = info;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result, or the same object as TrackMetadata.empty(), uses the item
                    // title alone with empty server details.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = infoItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");

                        // With a song title the item title is followed by two line separators and
                        // the song. Example: Station and song Tune give Station, a blank line,
                        // then Tune.
                        trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ?
                                (infoItem.title + separator + separator + trackMetadata.getSongTitle()) :
                                infoItem.title;
                        // Server details are five lines: online or offline status (any non-zero
                        // status counts as online), current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = getString(trackMetadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    // Album, artist and year are cleared, so only title, server details and
                    // description can appear for this item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(infoItem.uri);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so it cannot post results to a destroyed activity, and
        // the service reference is released.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Declared volatile, so any thread that reads it sees the latest write; it is saved and
     * restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must exist before onStart, which registers all three receivers
        // through it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134918_activity_title);

        // The control bar comes from a stub replaced by radio_controls; if inflation yields
        // nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id in place instead of giving it a new one.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        // The recycler view is used without a null check, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAccentColor(this);
        }

        boolean showingInfo;
        // A pending row at restore counts as info being shown, which later makes the playlist load
        // ask for a max age of 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            // A restored title is put back on screen at once, before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a recreation after rotation, or a launch from the notification, leaves
        // autoPlayPending false, so no track starts by itself.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading or expanding, the playlist is either built at
        // once from the resource arrays, if they describe no expansion, or requested from the
        // playlist file through a LOAD intent.
        if (!Radio134918_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio134918_track_types, R.array.Radio134918_track_files);
            if (!playlistExpandable) {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134918/radio_playlist_31";
                Playlist.PlaylistExpander staticPlaylist = expander.fromResources(this, R.array.Radio134918_track_files,
                        R.array.Radio134918_track_titles,
                        R.array.Radio134918_track_descriptions,
                        R.array.Radio134918_track_types);
                staticPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
                staticPlaylist.shuffleMode = currentShuffleMode();
                staticPlaylist.repeatMode = Playlist.RepeatMode.OFF;
                staticPlaylist.id = getClass().getName();

                playlist = staticPlaylist.build();
                refreshList();
            } else {
                int refreshInterval;
                refreshNeeded = true;
                if (!showingTrackInfo && !showingInfo) {
                    // The max age is 24 * 3600 * 1000 = 86,400,000 ms, one day, unless the info
                    // dialog was showing or pending, in which case 0 is sent.
                    refreshInterval = 24 * 3600 * 1000;
                } else {
                    refreshInterval = 0;
                }

                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134918.PlaylistManager.action.LOAD", null,
                        this, Radio134918_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134918_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) refreshInterval);
                startService(loadIntent);
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the expandable and refresh
            // flags, since a recreation restored them from saved state; an expansion in progress
            // restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134918_track_types, R.array.Radio134918_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio134918_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display dsp;

        // The display rotation is recorded in rotation.
        dsp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dsp != null) {
            rotation = dsp.getRotation();
        }
        // -1 asks applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout after the superclass handles the
        // delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int request, int resultCode, Intent intent) {
        // Back from the settings-write screen: if access is now granted and a request is pending,
        // the storage permission step follows; otherwise the request is dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(request, resultCode, intent);
    }

    /**
     * Request codes for the storage permission; they equal the pending type, so each maps to one
     * RingtoneManager type.
     */
    static final int PERMISSION_RESULT_RINGTONE = 1;
    static final int PERMISSION_RESULT_NOTIFICATION = 2;
    static final int PERMISSION_RESULT_ALARM = 3;

    /**
     * A grant sets the sound for the pending row; a denial or an empty result only clears the
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RESULT_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERMISSION_RESULT_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERMISSION_RESULT_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for manager-loaded playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }
}
