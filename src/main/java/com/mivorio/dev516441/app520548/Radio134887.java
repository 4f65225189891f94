/*
 * Shows an audio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService. The playlist is either built straight from resource
 * arrays, or loaded and expanded by Radio134887_PlaylistManager, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. The audio service's state, position and title
 * broadcasts reach AudioServiceReceiver, which updates the title text, time text, seek bar,
 * play/pause buttons and the paused-state blinker. onStart binds the player and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters them, so the two must stay paired.
 * Track context menus lead to track info dialogs, downloads through AudioCacheService, and a
 * two-stage permission flow (write settings, then storage) that ends in SetRingtoneService.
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

public class Radio134887 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker sHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo only while it is still -1, and it
     * is passed to AppInfo.getAppName when building the fallback share text.
     */
    int accentColor = -1;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding marks a bind request in flight so onStart does not bind twice before
     * onServiceConnected runs; it stays true after connecting until onStop unbinds and clears both
     * flags. cacheConnected follows cacheConnection.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheConnected;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private CacheConnectionTask updateTask;
    /**
     * -1 in both means nothing pending. pendingRequestCode holds the ringtone kind (1 ringtone, 2
     * notification, 3 alarm), which is also used as the storage permission request code;
     * pendingRingtoneType holds the playlist index of the chosen track, despite its name.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    private Toast toast = null;
    /**
     * Both are replaced by applyThemeColor from onCreate and onToolbarSwatchReady; themeColor
     * tints the controls and activeColor holds the theme's secondary colour.
     */
    private int themeColor = -536870913, activeColor = -536870913;
    private View trackInfoView;
    /**
     * The ringtone, notification, alarm and share flags decide which context menu entries exist
     * and whether their actions run. blinkVisible is toggled on each blinker tick.
     * startProgressWhenReady remembers a refresh spinner requested before the options menu
     * existed, and needRefreshAction decides whether the refresh item is kept at all.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareVisible = true, autoPlayOnStart, blinkVisible = false, startProgressWhenReady, needRefreshAction, playlistExpandable, retainingInstance;
    /**
     * True while the track info dialog should be on screen; saved and restored, and it also makes
     * onCreate accept only a freshly loaded playlist.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once by either onServiceConnected or updateList.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread; used
     * to move dialog work there from track info callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    private String statusText;

    /**
     * Compared by isNewBadHtml against an item's URI and kept across recreation; volatile so a
     * value written on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * The running track info lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; non-null in a restored state means a lookup was in
     * progress when the activity was torn down.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; each null or empty one hides its section in
     * onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Runs when the AudioService bind completes: it adopts or hands over the playlist, then
     * performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iServiceBinder) {
            // The binder carries the service in serviceRef; the checks below treat a null result
            // as no service.
            audioService = (AudioService) ((ServiceBinder) iServiceBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first so the blinker below starts from a visible,
            // current display.
            syncPlayerUi();
            // A service paused on this playlist resumes the blinking time display that marks
            // pause.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkerTask != null) {
                    blinkerTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist data = audioService.getPlaylist();
                if (data != null && data.size() != 0) {
                    // A playlist that matches but is empty on the service side falls to the else
                    // branch instead and is overwritten with this one.
                    if (playlist.matches(data)) {
                        // The service holds this playlist, so use its copy
                        playlist = data;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(data);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this activity's playlist
                    // becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Computed after any handover above, so it compares against whatever the service
                // now holds.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // A requested track takes precedence over auto-play on start. Playback starts only
                // if the service is stopped, or paused on a different playlist, so a paused
                // session of this playlist is left alone. Both requests are cleared either way so
                // a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // Returning skips the autoPlayOnStart block, which was already cleared above.
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared "audio_cache.dat" file before passing it
     * this activity's own cache file name through mergeAndDelete; that call order is kept here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iServiceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iServiceBinder).serviceRef.get();
            cacheConnected = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134887_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            // Dropping updateTask lets a new connection task be created after the service goes
            // away.
            updateTask = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. It is started when playback
     * pauses and stopped by stopBlinking, which also forces the text back to visible so it is
     * never left hidden.
     */
    private Blinker blinkerTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so it stops by itself on pause or stop; syncPlayerUi restarts it and onStop removes
     * it from both views it may be queued on.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    // Set the current position in the seek bar
                    position = audioService.getPosition();
                    // -1 from getPosition means no position is known, and the time text then falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when one exists, otherwise on the time view,
                        // which is why onStop removes the callback from both.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for an item: the title plus a bracketed list of the non-empty artist,
     * album and year, joined by commas, then the URI when the item is remote. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A title-less item falls
     * back to its URI alone; a null item yields "". The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem i) {
        String text = "";
        if (i != null) {
            String name = i.title;
            if (name != null && name.length() > 0) {
                String artist = i.artist;
                String album = i.album;
                String year = i.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    name += " (";
                    if (haveArtist) {
                        name += artist;
                        if (haveAlbum) {
                            name += ", " + album;
                            if (haveYear) {
                                name += ", " + year;
                            }
                        } else if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveAlbum) {
                        name += album;
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveYear) {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items also get their URI, separated by a space, so the shared text
                // carries a link to the stream.
                if (i.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += i.uri;
                }
                text = name;
            } else {
                String url = i.uri;
                if (url != null && url.length() > 0) {
                    text = i.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Second stage of setting a sound: ringtoneType is 1, 2 or 3 and doubles as the permission
     * request code, and trackIndex is the playlist index. Both are stored first so
     * onRequestPermissionsResult can finish the job. With storage permission already held the
     * sound is set at once, e.g. (2, 5) calls setAsRingtone(5, TYPE_NOTIFICATION), and the pending
     * values are cleared.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog is shown first; only
            // its OK button sends the permission request, while cancel or back clears the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio134887.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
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
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Called when a lookup finishes with metadata. Task and item are cleared straight away so a
     * recreated activity does not restart the lookup, and the UI work is posted to the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of just hiding it, so the
                    // next showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3);
                    Radio134887.setStreamInfo(Radio134887.this, item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from stream metadata. With no metadata, or the very
     * TrackMetadata.empty() instance (a reference comparison), only the item title is set.
     * Otherwise a non-empty song title is appended after two line separators, e.g. "Station" and
     * "Song X" give "Station", a blank line, then "Song X", and trackInfoShoutcast gets one line
     * each for online status, listeners, peak, maximum and bitrate. Artist, album and year are
     * blanked so those sections hide.
     */
    static void setStreamInfo(Radio134887 radio, AudioItem item, TrackMetadata metadata) {
        String str;
        if (metadata == null || metadata == TrackMetadata.empty()) {
            radio.trackInfoTitle = item.title;
            str = "";
        } else {
            String eol = System.getProperty("line.separator");
            radio.trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + eol + eol + metadata.getSongTitle() : item.title;
            // Any non-zero status counts as online.
            str = radio.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            str += radio.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
            str += radio.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
            str += radio.getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
            str += radio.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        radio.trackInfoShoutcast = str;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * True only when a cache service is held, the name is non-empty, and a file exists at the path
     * the service maps that name to.
     */
    static boolean isInCache(Radio134887 radio, String fileName) {
        return radio.cacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.cacheService.getFilePath(fileName)).exists();
    }

    // Called after loading a playlist
    static void syncServicePlaylist(Radio134887 radio, Playlist playlist) {
        // Does nothing without a service or a loaded playlist. If the service holds no playlist,
        // the loaded one is simply handed over.
        if (radio.audioService != null && playlist != null) {
            Playlist serviceModel = radio.audioService.getPlaylist();
            if (serviceModel != null) {
                Playlist.ensureInitialized();
                // When the service holds a different playlist object that does not match, the
                // method returns and the service keeps its own playlist untouched.
                if (!serviceModel.equals((Object) radio.playlist)) {
                    if (!serviceModel.matches(playlist)) {
                        return;
                    }
                    // The service copy's current index is trusted only if it points at the item
                    // the service is actually on; otherwise the service's current item is searched
                    // for in the loaded playlist, first as an item and then by URI.
                    int index = serviceModel.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceModel.getItem(index), radio.audioService.getCurrentItem())) {
                        // Find the service's current item in the loaded playlist
                        AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range for the loaded playlist is skipped,
                    // leaving its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's playback state before being handed over,
                // so rows and saved state agree with the service.
                playlist.playbackState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    // Stops the blinking and leaves the time visible
    static void stopBlinking(Radio134887 radio) {
        // Does nothing until the time view has been looked up, since there is nothing to make
        // visible yet.
        if (radio.blinkerTask != null && radio.currentTimeView != null) {
            radio.blinkerTask.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetProgress(Radio134887 radio) {
        // onStop clears seekBar, so the view is looked up again here before use.
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTimeText("0:00");
    }

    static void startBlinking(Radio134887 radio) {
        if (radio.blinkerTask != null) {
            radio.blinkerTask.start();
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, which can be separate
     * objects, then stores its name under PLAYLIST_MODE in the shared preferences with a
     * synchronous commit. The toast appears only for a non-empty message, so menu items pass null
     * to switch silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service receives the mode through setRepeatMode
     * rather than a field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or by touching outside.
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
     * Exactly one of play and pause is visible: pause only when the service is playing and is on
     * this playlist, so playback of another playlist still shows play here. Both buttons are
     * looked up lazily.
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
     * Background pass that reconciles cache entries of the playlist's items with the files on disk
     * and with the service's playback state, returning whether any entry changed. activity must be
     * set before execute, since doInBackground reads everything through it; cancellation is
     * checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134887 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once for the whole pass.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with the empty
                    // item instead of the service's track, so the loop gives no item a playing
                    // state.
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean playingItem = item.isSameAs(current);
                            boolean itemModified = false;
                            if (activity.cacheService.isTracked(itemUri)) {
                                CacheItem itemInfo = activity.cacheService.getItem(itemUri);
                                // Reconciles the permanent flag with the disk: a flagged entry
                                // whose file is gone loses the flag, and a DOWNLOADED entry is
                                // either promoted to permanent when its file exists or reset to
                                // NONE. Because the existence check requires useCache, disabling
                                // the cache makes every file count as missing.
                                if (itemInfo.cached) { // Permanently cached, but the file may be gone
                                    boolean exists = (useCache && activity.cacheService != null && itemInfo.fileName != null && itemInfo.fileName.length() > 0 && new File(activity.cacheService.getFilePath(itemInfo.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        itemModified = true;
                                    }
                                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) { // Cached but not permanently cached
                                    boolean exists = (useCache && activity.cacheService != null && itemInfo.fileName != null && itemInfo.fileName.length() > 0 && new File(activity.cacheService.getFilePath(itemInfo.fileName)).exists());
                                    if (exists) {
                                        activity.cacheService.setItemFlag(itemUri, true); // consider it permanently cached
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    itemModified = true;
                                }
                                CacheItem.CacheState state = itemInfo.state;
                                // Queued entries are queued again only when auto download is on
                                // and the item is a downloadable, non-live track.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(playingThisPlaylist && playingItem)) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        itemModified = true;
                                    }
                                }
                            }
                            // The current item is then marked from the live service state, even if
                            // it had no cache entry before this pass; a stopped service leaves it
                            // as it is.
                            if (playingThisPlaylist && playingItem) { // Set playing item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    itemModified = true;
                                }
                            }
                            modified = modified || itemModified;
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; playback states are not
                    // touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.isTracked(itemUri)) {
                                CacheItem itemInfo = activity.cacheService.getItem(itemUri);
                                boolean itemModified = false;
                                if (itemInfo.cached) { // Permanently cached, but the file may be gone
                                    boolean exists = (useCache && activity.cacheService != null && itemInfo.fileName != null && itemInfo.fileName.length() > 0 && new File(activity.cacheService.getFilePath(itemInfo.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        itemModified = true;
                                    }
                                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) { // Cached but not permanently cached
                                    boolean exists = (useCache && activity.cacheService != null && itemInfo.fileName != null && itemInfo.fileName.length() > 0 && new File(activity.cacheService.getFilePath(itemInfo.fileName)).exists());
                                    if (exists) {
                                        activity.cacheService.setItemFlag(itemUri, true); // consider it permanently cached
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    itemModified = true;
                                }
                                modified = modified || itemModified;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass finished uncancelled and changed at least one
            // entry.
            boolean modified = (Boolean) result;
            if (!isCancelled()) {
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * One Toast is reused, so a rapid series of messages replaces the text on screen instead of
     * queuing several toasts.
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
     * Named preferences file holding the playlist and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Always yields Playlist.ShuffleMode.SEQUENTIAL, which seeds new playlists and the shuffle
     * toggle when no playlist exists; the stored PLAYLIST_MODE value is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    defaultMode = audioService.getShuffleMode();
                } else {
                    defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return defaultMode;
    }

    /**
     * Scrolls back to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (an empty list, or no row fully shown)
     * stored as row 0, plus the playlist's playback state name and current index. Called from
     * onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * The gate for most UI reactions: true only when a service is bound and its playlist matches
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134887_activity_title);
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and sends its play
     * action with the current index, 0 when there is no playlist; pause and stop only send
     * actions. Previous and next go through the service when it is on this playlist, otherwise
     * they move the local cursor and redraw the list without starting playback.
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
                    getAnalyticsEventName();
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
                    if (adapter != null) {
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
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, reading the current one from the playlist
                // when there is one.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up right after super.onCreate, so the layout is expected to be in place
        // by then.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134887_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean dialogShowing = false;
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        // Restores the track info texts and flags. A restored trackInfoItem means a lookup was
        // running, which is recorded in dialogShowing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            dialogShowing = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh launch that did not come from the notification.
        autoPlayOnStart = (savedInstanceState == null && !startedFromNotification);
        // When the manager is not already loading, an expandable playlist is requested from its
        // saved file; otherwise the playlist is built straight from the resource arrays and shown
        // at once.
        if (!Radio134887_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134887_track_types, R.array.Radio134887_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge 0 asks for a fresh playlist; the 24-hour allowance applies only when no
                // track info dialog is showing or being prepared.
                long maxAge = 0L;
                if (!showingTrackInfo && !dialogShowing) { // Accept a cached playlist up to 24 hours old unless track info is involved
                    maxAge = 86400000L;
                }
                Intent i = new Intent("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.action.LOAD", (Uri) null, this, Radio134887_PlaylistManager.class);
                i.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134887_playlist.json");
                i.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(i);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio134887/radio_playlist_17";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio134887_track_files, R.array.Radio134887_track_titles, R.array.Radio134887_track_descriptions, R.array.Radio134887_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the playlist; the
            // flags are recomputed only on a fresh start, as a restored state already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134887_track_types, R.array.Radio134887_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio134887_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Lets the volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ad_group = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad_group);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the lookup progress. trackInfoView is kept so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag so the dialog is not brought
                                // back after recreation.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next request starts cleanly.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog: for dialog 2 it fills the title and the five sections; for
        // dialog 3 it starts a new lookup.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty title is replaced by the track_has_no_title string.
                String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? Radio134887.this.getString(R.string.track_has_no_title) : trackInfoTitle;
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    v.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, depending
                // only on whether its string is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // the position restored is the one saved in onSaveInstanceState, or 0
                            // for a new dialog.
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
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch server metadata only when their URI differs from lastBadHtml;
                // otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio134887MetadataListener listener = new Radio134887MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    return;
                }
                trackInfoItem = item;
                Radio134887TrackInfoListener listener = new Radio134887TrackInfoListener(this, item);
                // Asset tracks are read from the APK; the playlist folder is prefixed, e.g. folder
                // "Radio134887/radio_playlist_17" and URI "a.mp3" open
                // "Radio134887/radio_playlist_17/a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if(folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio134887TrackInfoWithoutTags(this, item));
                        }
                    }
                    return;
                }
                // Other items have their URI read by a StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when there is no item to look up; a failure runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio134887TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed when hidden.
        if (shareVisible) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is replayed now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave called false, including both shuffle items, are also passed to the
        // superclass.
        boolean called = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode mode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                if ((mode = Playlist.ShuffleMode.SHUFFLE) != null) {
                    setPlaylistMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (mode != null) {
                    setPlaylistMode(mode, null);
                }
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                // Repeat changes apply only when a playlist exists; otherwise the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    called = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    called = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    called = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                called = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so updateList can
                // scroll back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                called = true;
                break;
            case R.id.share:
                String text = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the current item's URI when it is remote. Without a
                // service track it falls back to the playlist's current item, and finally to a
                // line naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent txtintent = new Intent(Intent.ACTION_SEND);
                txtintent.setType("text/plain");
                txtintent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(txtintent);
                called = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                called = true;
                break;
            default:
                break;
        }
        if (!called) {
            called = super.onOptionsItemSelected(item);
        }
        return called;
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // Menu item ids carry the track index and group ids select the action; ids of -1 and
        // unknown groups go to the superclass.
        boolean handled = false;
        boolean callSuper = false;
        int index = mi.getItemId();
        if (index != -1) {
            switch (mi.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a sound first needs write settings access; once that is granted,
                        // requestRingtonePermission handles storage and the actual setting.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent txtintent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                txtintent = new Intent(Intent.ACTION_SEND);
                                txtintent.setType("text/plain");
                                txtintent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (txtintent != null) {
                            startActivity(txtintent);
                        }
                    }
                    handled = true;
                    break;
                // Storing the item before showDialog(3) lets onPrepareDialog pick it up and start
                // the lookup.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    // Download the item and play it when done
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Two PendingIntents are built, each with its own request code: one to
                            // play the track at this index once downloaded, and one to reload the
                            // saved playlist. The cache service gets them directly when bound,
                            // otherwise through a DOWNLOAD intent with autoplay on.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134887_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio134887_PlaylistManager.createLoadIntent(this, "Radio134887_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, service);
                                } else {
                                    Intent caIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    caIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                                    caIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    caIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", service);
                                    startService(caIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    // Download the item
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Only downloadable, non-live items are queued, directly on a bound cache
                        // service or through a DOWNLOAD intent with autoplay off.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent caIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                caIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                                caIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(caIntent);
                            } else {
                                cacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pause and stop act only when the service is on this playlist and this index
                    // is its current track.
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 18: { // Stop the item if it is playing and reset its cache entry
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        // For the current track the service position is also reset; in both cases
                        // the cache entry's progress goes back to 0 when a cache service is bound,
                        // and the list is redrawn if anything changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                modified = true;
                            }
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: // Delete cached item
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Without a bound cache service the deletion goes through a DELETE
                            // intent to AudioCacheService.
                            if (cacheService == null) {
                                Intent caIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                caIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                                startService(caIntent);
                            } else {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    callSuper = true;
                    break;
            }
        } else {
            callSuper = true;
        }
        if (callSuper && !handled) {
            handled = super.onContextItemSelected(mi);
        }
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad_group = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad_group);
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so its callbacks do not outlive the activity;
        // onSaveInstanceState has already stored the item if it was needed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system keeps an instance across a configuration change; onPause clears it
        // again.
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
        // onPause persists the list position and playback state each time the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if(playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding; the START action carries player type
        // 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // A non-null receiver field means it is registered, and onStop nulls each field after
        // unregistering, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Updates the display from a service reference still held from an earlier connection;
        // onServiceConnected syncs again when the new bind completes.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Radio134887_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The progress ticker may be queued on either view, so both are cleared.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Dropping these references forces fresh lookups; a null trackTitleView also makes
        // syncPlayerUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is stored only while a lookup is running, which makes onCreate flag the
        // progress dialog on restore.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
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
    protected void onToolbarSwatchReady(int palette, int accentColor) {
        // -1 means no palette colour; the controls keep their background and only the tint is
        // updated.
        if (palette != -1) {
            toolbarColor = palette;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * accent -1 derives the colour from the toolbar theme's text colour; if that theme attribute
     * does not resolve, themeColor keeps its previous value. activeColor becomes the theme's
     * secondary colour for themeColor. The play, pause and stop icons, title and time texts are
     * then tinted.
     */
    private void applyThemeColor(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context base = ThemeUtils.getThemedContext(this, toolbarTheme);
                accent = ThemeUtils.getTextColor(base);
                themeColor = accent;
            }
        } else {
            themeColor = accent;
        }

        activeColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            Context base = ThemeUtils.getThemedContext(this, toolbarTheme);
            activeColor = ThemeUtils.getSecondaryColor(base, themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the local cursor, then uses the adapter lookup as the index check: a null item means
     * nothing is sent. The service gets this playlist and a play action for the index;
     * trackTitleView is nulled so syncPlayerUi rereads the title. If no bind exists, the same
     * intent is used to bind, and onServiceConnected syncs the UI later.
     */
    private void playTrack(int index) {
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
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then restores the scroll position.
     * Auto-play follows the same rules as onServiceConnected, but only when the service is already
     * connected; otherwise the pending requests stay set for onServiceConnected to handle.
     */
    private void updateList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134887));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the method ends here and autoPlayOnStart stays false.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so it is
     * in place when the manager handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.action.SAVE", null, this, Radio134887_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134887_playlist.json");
        Radio134887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sends an EXPAND request carrying the resource array ids, with a template playlist holding
     * the folder, modes and id in the manager's static slot; SAVE_AFTER_EXPANDING has the result
     * written to the same JSON file. The refresh spinner runs until the EXPANDED or ERROR
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134887_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio134887/radio_playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio134887_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134887_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134887_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134887_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134887_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134887_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative positions, e.g. RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem current = playlist.getItem(position);
            if (current != null) {
                menu.setHeaderTitle(current.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasPhoneTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android M there is no runtime write-settings check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts
     * as telephony.
     */
    private boolean hasPhoneTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Stores the pending kind and index, then offers the system write-settings screen for this
     * package; its result returns to onActivityResult with request code 50, and declining clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int ringtoneSelection) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = ringtoneSelection;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the settings screen the flow moves on to the storage step with the
        // stored kind and index; without the access granted it is abandoned.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds stored by requestRingtonePermission, and
        // pendingRingtoneType supplies the track index. The pending values are cleared for every
        // request code, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live track, and
     * telephony for the ringtone type. Each failure shows its own toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int ringtoneSelection, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(ringtoneSelection)) {
                    item = playlist.getItem(ringtoneSelection);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio134887.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
                // a null or unknown value.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        Radio134887.stopBlinking(Radio134887.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio134887.resetProgress(Radio134887.this);
                        updatePlayPauseButtons(false);
                        Radio134887.stopBlinking(Radio134887.this);
                        // A stopped service blanks the title unless the no_track placeholder is
                        // already showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // syncPlayerUi restarts the once-a-second progress ticker for the new
                        // playback.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        Radio134887.stopBlinking(Radio134887.this);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkerTask != null) {
                            blinkerTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-item playback state, so the list is redrawn after every state
                // change.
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
                String title = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a real text arriving while the
                // service is stopped is blanked instead, unless the placeholder is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitleText(title);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitleText(errorString);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the playlist held before replacement: true when a service
                // exists and its playlist is null or matches the old one. In that case the newly
                // loaded playlist is also handed to the service below.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist data = Radio134887_PlaylistManager.getCurrentPlaylist();
                if (data != null) {
                    // The loaded playlist replaces the current one with repeat reset to OFF and
                    // the default shuffle mode, is synced with the service, shown, and saved back
                    // to its file.
                    playlist = data;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio134887.syncServicePlaylist(Radio134887.this, playlist);
                    updateList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkerTask != null) {
                                blinkerTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, since the expand request already
                // asked for one; the spinner is hidden even when no playlist was delivered.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist data = Radio134887_PlaylistManager.getCurrentPlaylist();
                if (data != null) {
                    playlist = data;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio134887.syncServicePlaylist(Radio134887.this, playlist);
                    updateList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev516441.app520548.Radio134887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes the UI, by stopping the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily because the time view may not exist when a first update arrives.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void syncPlayerUi() {
        // Only acts while the service is on this playlist. The title is rewritten only when
        // trackTitleView is null, which playTrack and onStop arrange.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single ticker running however often this is
                    // called.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitleText(String text) {
        // The text is recorded even when the view is missing, so it can be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URL counts.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; if the menu is not built
     * yet, startProgressWhenReady defers this to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean defer;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        } else {
            defer = true;
        }
        startProgressWhenReady = defer;
    }

    /**
     * Collapses the refresh action and drops any deferred request, so a menu built later shows no
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
