/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives a bound AudioService
 * by sending it start-service intents for play, pause, stop, previous and next. onCreate inflates
 * the player controls and either asks the playlist manager service to load a saved playlist or
 * builds one from resource arrays. onStart binds the audio service and registers three local
 * broadcast receivers, and onStop undoes both and saves an expandable playlist. Broadcasts from
 * the player and the playlist manager keep the title, elapsed time, play/pause buttons and list
 * rows current. The track context menu leads to ringtone setting through write-settings and
 * storage permission steps, to sharing, to a track-info dialog and to cache downloads.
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
 * The activity is its own click listener for the transport buttons and the adapter's listener for
 * row taps and long presses. The adapter therefore routes a tap to onTrackClick and a long press
 * to onCreateTrackContextMenu, and both act on the shared playlist field.
 */
public class Radio134894 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One file name is used for the LOAD request, the SAVE request and the load PendingIntent
     * handed to the audio service. All three must agree so the manager reads back what it wrote.
     */
    private static final String PLAYLIST_FILENAME = "Radio134894_playlist.json";

    /**
     * These keys link onSaveInstanceState, which writes the bundle, to onCreate, which reads it. A
     * key changed on one side only would silently restore defaults (false, null or 0).
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * PLAYLIST_MODE and REPEAT_MODE are written to the shared preferences file from getPrefs.
     * CURRENT_TRACK and LIST_INDEX go to the activity's own preferences through getPreferences.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * These ids link showDialog, onCreateDialog and onPrepareDialog. The framework keeps one
     * dialog instance per id, so the progress dialog is removed with removeDialog when it must be
     * rebuilt rather than reused.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from permission request codes 1 to 3, which onRequestPermissionsResult reads as sound
     * types.
     */
    private static final int INTENT_REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle so the title survives
     * recreation, and the audio receiver compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * -1 marks the value as not yet resolved; onCreate replaces it with the app's accent color. It
     * is also passed to AppInfo.getAppName when building fallback share text.
     */
    int fallbackColor = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * True when the playlist comes from the manager service (loaded from file or expanded) rather
     * than built inline. It decides whether onStop saves the playlist and whether onRestart
     * refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once an
     * autoplay decision has been made, so a later reconnect does not restart playback.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle so the
     * menu matches after rotation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu starts
     * the progress once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound holds between onServiceConnected and the unbind in onStop. bindRequested stops
     * onStart from issuing a second bindService while one is still pending. onStop resets both, so
     * the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for context menu entries. Ringtone, notification and alarm start false, so
     * onCreateTrackContextMenu adds none of those entries unless the flags change; share starts
     * enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is pinned to the toolbar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareInMenu = true;
    /**
     * One Toast is reused by showToast, so a quick second announcement replaces the first text
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Flipped by each blinker tick to alternate the time view between shown and hidden.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created on the thread that builds the activity. Task callbacks post dialog work through it
     * so that dialogs are shown from that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, in onServiceConnected or refreshList, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * pendingRequestCode holds a sound type (1 ringtone, 2 notification, 3 alarm) and pendingIndex
     * holds a row position, kept across the permission screens. The pair is set and cleared
     * together, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is inflated, or when the refresh item has been removed; show and hide of
     * the refresh progress check it first.
     */
    private MenuItem refreshMenuItem;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Runs when bindService from onStart or playTrack succeeds. It reconciles this screen's
     * playlist with the one the service already holds, then makes any pending autoplay decision.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
            // The binder hands the service out through serviceRef. The result can be null, so
            // later steps check audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Syncs title, time and buttons straight away. The player may already be mid-track
            // from an earlier session, and no broadcast will arrive to report a state it is
            // already in.
            updatePlaybackUi();

            // A paused session on this playlist starts the blinking time display, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service has no tracks, it takes this playlist. If it holds
                // an equivalent playlist, this screen adopts the service's object so current index
                // and state are shared, and the adapter is pointed at it. If it holds a different
                // non-empty playlist, it is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // same playlist, take over the service's copy
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Worked out after the handover above, so when the service started empty this is
                // true and a paused-empty service is not treated as "another playlist".
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // An explicit track from the launch intent wins over plain autoplay. Playback
                // starts only if the service is stopped, or paused on another playlist; a pause on
                // this playlist is left for the user to resume. Example: launch with
                // AutoPlayTrack=2 and the service stopped leads to playTrack(2), then both flags
                // are cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private CacheConnectionTask pendingTask;
    /**
     * On connect it records the cache service, points it at "audio_cache.dat" and calls
     * mergeAndDelete with this screen's own cache file name. On disconnect the bound flag and any
     * pending connection task are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134894_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private TextView titleView;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Each tick toggles the time view between visible and invisible. stopBlinker halts it and
     * forces the view back to VISIBLE, so a stop never leaves the time hidden.
     */
    private Blinker visibilityBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Reads the player position once a second. A position of -1 means unknown and is shown as
     * "0:00". It re-posts itself only while the service reports playing, so it ends by itself
     * after pause or stop; onStop also removes any pending run.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The ticker is posted on the seek bar when one exists and otherwise on the
                    // time view, so onStop removes callbacks from both.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Toolbar color from the last swatch, used as the control panel background.
     */
    private int toolbarColor;
    /**
     * Track-info dialog contents. setTrackInfo fills them, onPrepareDialog draws them and the
     * bundle carries them across recreation, so a dialog that was open is redrawn with the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up. It is saved in
     * the bundle, and on restore it makes onCreate ask for a fresh playlist load (max age 0).
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track info. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, so a late result does not open a dialog.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because a metadata listener may write it off the UI thread while isNewUrl reads it
     * on the UI thread. A URL equal to it skips the metadata fetch and shows the info without
     * stream data.
     */
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog is meant to be visible. Both OK and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Negative positions are dropped here, because playTrack would otherwise write them into the
     * playlist as the current index.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // analytics values, not reported anywhere
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the row position in the item id; onContextItemSelected decodes both.
     * Invalid positions give no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is offered only when the row has a real item, since the info flow
            // needs an item to fetch for.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a phone radio; isPhoneAvailable treats a
        // missing telephony service as available.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134894_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached, under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INTENT_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both halves must be set; a pending pair already cleared by a dialog cancel
                    // does nothing.
                    if (pendingRequestCode != -1 && pendingIndex != -1) {
                        setAudioAsSound(pendingRequestCode, pendingIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service first, so the play action always targets this
        // screen's list. It plays the playlist's current index, or 0 when no playlist exists.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
                    i.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(i);

                    // analytics values, not reported anywhere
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
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, so the
                // highlighted row changes without starting playback.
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
                // The current mode comes from the playlist, or from getPlaylistMode when none is
                // loaded yet; the toggle flips between SEQUENTIAL and SHUFFLE.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or a null mode counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position set by menu.add, and the group id picks the action. An id of
     * -1 belongs to another menu and goes to super, as does any group not handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int key = item.getGroupId();
        switch (key) {
            // Groups 1 to 3 need the system write-settings permission first. Without it the sound
            // type and row are parked and the settings screen is offered; onActivityResult then
            // finishes the job.
            case 1: {
                // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Share text comes from describeTrack on the chosen row. If that is empty, a
            // "listening to" line with the app name is used instead.
            case 4: {
                // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    AudioItem track;
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            String remainingText = describeTrack(track);
                            if (remainingText.length() == 0) {
                                remainingText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, remainingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Only the item is stored here. Showing the progress dialog triggers onPrepareDialog,
            // which starts the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download-then-play builds an AudioService PLAY intent for this row, wrapped in a
            // PendingIntent, plus a PendingIntent that reloads the playlist from file. If the
            // cache service is bound, it is called directly; otherwise a DOWNLOAD action carrying
            // the same autoplay PendingIntent is sent.
            case 11: {
                // download the track, then play it
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    // Live streams and items that cannot be downloaded are skipped, because they
                    // have no finite file to fetch.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents with an
                        // equal intent and request code are reused under flags 0 with their old
                        // extras, which would play the wrong track.
                        int requestCode = RequestCodes.next();
                        String title = item2.title;
                        Intent service = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
                        service.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            service.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", playlist.id);
                        }
                        service.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134894_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            service.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        }

                        Intent loadAction = Radio134894_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadAction, 0);
                        service.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent servicePending = PendingIntent.getService(this, requestCode, service, 0);
                        if (servicePending != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, servicePending);
                            } else {
                                Intent action = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                action.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item2.uri);
                                action.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                action.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", servicePending);
                                startService(action);
                            }
                            // analytics values, not reported anywhere
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download with no autoplay, through the bound cache service if there is one,
            // otherwise through a DOWNLOAD action with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        } else {
                            Intent action = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            action.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                            action.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(action);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; if it is not bound, this does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                // analytics values, not reported anywhere
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop from the menu apply only to the row that is the current track of the
            // service's playlist. Other rows are ignored, so the menu cannot stop an unrelated
            // session.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets a row's saved progress. For the current track of the service's playlist, the
            // service position and the cache progress are both reset. For any other row, only the
            // cache progress is reset, and only when the cache service is bound. The list is
            // redrawn only if something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean resetService = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (resetService) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        resetService = true;
                    }
                    if (resetService) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly when the cache service is bound, otherwise
            // through a DELETE action.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent action = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            action.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                            startService(action);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before any playlist reaches refreshList, and the saved state is read before the
     * playlist load, because it picks the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean skipAudio = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134894_activity_title);

        // load the player-specific controls into the shared controls stub
        ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub can inflate only once, and inflating it swaps the stub for the controls
        // layout. setInflatedId(-1) (View.NO_ID) lets the inflated root keep its own id.
        if (controlsContainer != null) {
            controlsContainer.setLayoutResource(R.layout.radio_controls);
            controlsContainer.setInflatedId(-1);
            View inflated = controlsContainer.inflate();
            if (inflated == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }

        // The buttons are found after inflation and cached; onClick dispatches on their ids.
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

        // set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getAccentColor(this);
        }
        // A restored pendingItem means a track-info fetch was in progress. skipAudio then forces a
        // fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                skipAudio = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is allowed only on a fresh launch, so rotation (saved state present) and
        // reopening from the notification never start playback by themselves.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // load the playlist
        if (!Radio134894_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134894_track_types, R.array.Radio134894_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || skipAudio ? 0L : 86400000L;
                Intent service = new Intent("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.action.LOAD", null, this, Radio134894_PlaylistManager.class);
                service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(service);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio134894/radio_playlist_20";
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                        R.array.Radio134894_track_files,
                        R.array.Radio134894_track_titles,
                        R.array.Radio134894_track_descriptions,
                        R.array.Radio134894_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id. matches() calls and the service's PLAYLIST_ID
                // extra use it to tell this playlist from others.
                loaded.id = getClass().getName();

                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134894_track_types, R.array.Radio134894_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio134894_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set our content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply the theme colors to the controls
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_GETTING_TRACK_INFO: {
                // progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean eventSent = false;
        switch (itemId) {
            case R.id.goto_current_track: {
                eventSent = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                eventSent = true;
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                // analytics values, not reported anywhere
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    eventSent = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    eventSent = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    eventSent = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.share: {
                eventSent = true;
                String remainingText = "";
                // Share text prefers the service's now-playing line and appends the item's URI for
                // remote items. Example: now playing "Tune" from a remote item with uri U gives
                // the listening_to text for "Tune", then " U". The placeholder no_track text is
                // never quoted.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        remainingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (remainingText.length() > 0) {
                            remainingText += " ";
                        }
                        remainingText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    remainingText = describeTrack(playlist.getCurrentItem());
                }
                if (remainingText.length() == 0) {
                    remainingText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, remainingText);
                startActivity(share);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                eventSent = true;
                break;
            }
        }
        return eventSent || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            // The scroll restore is posted, because the ScrollView has no content
                            // height until layout has run, and an immediate scrollTo would be
                            // clamped to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for pendingItem. Live streams run a metadata task, unless their URL
            // failed before. Assets are opened from the APK under the playlist folder. Other items
            // run a stream-info task. With no item at all, a failure runnable is posted.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        // fetch the stream metadata
                        pendingItem = item;
                        Radio134894MetadataListener listener = new Radio134894MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // metadata failed for this url before, show the info without it
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio134894TrackInfoListener listener = new Radio134894TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            AssetFileDescriptor afd;
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "Radio134894/radio_playlist_20" and uri "a.mp3" open
                            // the asset "Radio134894/radio_playlist_20/a.mp3". An empty or null
                            // folder leaves the path unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio134894TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio134894TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.ERROR");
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
        if (playlistExpandable && !Radio134894_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The flags are reset together with the unbind, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        // The cached views are dropped, so setTrackTitle and resetProgress look them up again. A
        // null titleView also makes updatePlaybackUi rewrite the title on the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            // update only the control panel colors if we got a color from the toolbar
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // apply the content colors to the control buttons
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means "resolve it myself": the toolbar theme's text color becomes primaryColor, and if
     * the theme attribute is missing, the previous primaryColor (initially 0xDFFFFFFF) is kept.
     * secondaryColor is derived from primary, but only primaryColor is applied to the buttons and
     * texts here.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // no color given, so resolve it from the toolbar theme
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From API 23 on, writing system settings is granted per app at runtime. Older versions grant
     * it at install time, so the check reports true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Builds "title (artist, album, year)", keeping only the non-empty parts, appends the URI for
     * remote items and wraps the result in the listening_to string. Example: title "Song", artist
     * "A", year "1999", remote uri U gives "Song (A, 1999) U". Without a title, only the URI is
     * used.
     */
    private String describeTrack(AudioItem item) {
        String remainingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    remainingText = trackTitle + " (";
                    if (hasArtist) {
                        remainingText += artist;
                        if (hasAlbum) {
                            remainingText += ", " + album;
                        }
                        if (hasYear) {
                            remainingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        remainingText += album;
                        if (hasYear) {
                            remainingText += ", " + year;
                        }
                    } else if (hasYear) {
                        remainingText += year;
                    }
                    remainingText += ")";
                } else {
                    remainingText = trackTitle;
                }
                if (item.isRemote()) {
                    if (remainingText.length() > 0) {
                        remainingText += " ";
                    }
                    remainingText += item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    remainingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, remainingText);
    }

    /**
     * Called by the info listeners, possibly from a worker thread. The task state is cleared at
     * once, and the dialog swap is posted through the handler so it runs on the handler's thread,
     * which created the dialogs.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Metadata is compared by reference with TrackMetadata.empty() to pick the no-data case.
     * Example: item "Station" with song "Tune" gives the title "Station", two line breaks, then
     * "Tune". A non-zero status reads as online. Artist, album and year are reset to empty, so
     * values from an earlier dialog do not carry over.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * This shared file holds the repeat and shuffle choices, apart from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.mivorio.dev516441.app520548.AudioActivity";
        int prefsMode = Context.MODE_PRIVATE;
        return getSharedPreferences(prefsName, prefsMode);
    }

    /**
     * Returns SEQUENTIAL, which is used as the shuffle mode for new playlists and, in onClick,
     * when no playlist is loaded.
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
     * Names the sound type for error toasts. Only the three RingtoneManager types are accepted;
     * any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Passes a template playlist to the manager through its static setCurrentPlaylist, then sends
     * EXPAND with the resource array ids and asks it to save afterwards. The result comes back as
     * PLAYLIST_EXPANDED, handled in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134894_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio134894/radio_playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio134894_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134894_track_files);
        service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134894_track_titles);
        service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134894_track_descriptions);
        service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134894_track_types);
        service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
     * If both a playlist and a service are present, the pending autoplay is decided here, with the
     * same rules as onServiceConnected; without a service, the decision waits for the connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // if we don't have an adapter yet, create it
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134894);
            recyclerView.setAdapter(adapter);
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
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method returns early and skips the reset of
                // autoPlayOnStart below.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1 (no row fully visible) is stored as 0. The playlist's
     * state and current index go into the same commit, which writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The new mode is applied to the service, to the local playlist and to preferences. A toast
     * shows only for a non-empty announcement, so the menu paths, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The test is playlist equivalence through matches, not object identity, so a freshly
        // loaded copy of the same list still counts.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The file is checked on disk, because a cache record can outlive its file.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service's playlist is
     * already this screen's object, only the state is copied. If it differs and does not match the
     * new list, the service is left untouched. Otherwise the current track moves over by index, or
     * by item and then by URI when the index is stale.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's list has current index 3 but now plays another item.
                    // The new list is searched for that item, then for its URI. -1 when it is not
                    // found leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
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
     * One listener serves both buttons and tells them apart by the which argument; a back-press
     * cancel goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending pair is stored before the dialog opens, so onActivityResult can resume the
     * action. The package URI opens this app's own settings page; a decline or cancel clears the
     * pair.
     */
    private void requestWriteSettingsPermission(final int soundType, int index) {
        pendingRequestCode = soundType;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(i, INTENT_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * A missing telephony service counts as available; only a reported PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean isPhoneAvailable() {
        boolean available;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        available = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }

    /**
     * Empty or null text shows nothing, which lets callers pass optional announcements straight
     * through.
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
     * Shuffle is set on the local playlist and on the service's copy, which may be the same object
     * after a handover, then persisted. The toast rule matches setRepeatMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * A null URL is not treated as new, so no metadata fetch is started for it.
     */
    private boolean isNewUrl(String itemUrl) {
        return itemUrl != null && !itemUrl.equals(lastBadUrl);
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * The pending pair is stored first, because the permission answer comes back later. If storage
     * permission is missing, a rationale dialog or a direct request uses the sound type as request
     * code. If it is granted, the matching ringtone type is set at once and the pair is cleared.
     */
    private void setAudioAsSound(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio134894.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
                case 1: {
                    setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }

    }

    /**
     * Checks run in order: external storage, a playlist, a valid row, not a live stream and, for
     * ringtones only, a phone. Each failure shows its own toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAudioAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is updated even when no title view exists, so the saved bundle still has the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String position) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(position);
        }
    }

    /**
     * The pause button shows only while playing this playlist. A session on another playlist shows
     * play, so a tap here takes over playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * The index is set even without a service, so the chosen row is remembered. Playback starts
     * only if the adapter has an item at that position. If the service is not yet bound, the same
     * play intent is used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView forces updatePlaybackUi to fetch the new now-playing text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is set only when
     * titleView is null, to avoid overwriting newer broadcast text. Any ticker already posted is
     * removed before a new one, so ticks never double up.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressTicker);
                    timeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the seek bar and time display back to zero for a stopped session.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinker() {
        if (visibilityBlinker != null) {
            visibilityBlinker.start();
        }
    }

    private void stopBlinker() {
        if (visibilityBlinker != null && timeView != null) {
            visibilityBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    // shows a progress indicator on the refresh action, or remembers to once the menu exists
    private void showRefreshAction() {
        // pending is true when the menu has not been inflated yet.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes to the manager through its static holder, and the intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.action.SAVE", null, this, Radio134894_PlaylistManager.class);
        service.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio134894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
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

    /**
     * LOADED and EXPANDED take the manager's playlist, force repeat OFF and the default shuffle
     * mode, merge it into the service and redraw. samePlaylist is worked out before the swap, so a
     * service that held nothing or the old list is pointed at the new one. Only LOADED saves it
     * back and syncs the player UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio134894_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so an expansion from resources is started
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio134894_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager returned no playlist, so the
                // spinner cannot stay stuck.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev516441.app520548.Radio134894.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING
                    // changes the UI, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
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
     * Walks the playlist off the UI thread and reconciles each tracked cache record with the cache
     * settings and, when the player is bound, with what it is playing. It returns whether any
     * record changed, so onPostExecute redraws only then. isCancelled is checked on each row, so
     * the cancel in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134894 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            } else {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, samePlaylist is false and the later
                    // checks skip, so no row of this list is marked as playing.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        boolean current = track.isSameAs(currentTrack);
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            // A cached flag survives only if caching is enabled and the file still
                            // exists. A DOWNLOADED record becomes cached when its file exists, or
                            // is reset to NONE. Either change counts as modified.
                            if (item.cached) {
                                // we have a saved track, see if we should undo it
                                boolean hasSavedFile = keepDownloads && activity.isCachedFileExisting(item.fileName);
                                if (!hasSavedFile) {
                                    activity.cacheService.setItemFlag(url, false);
                                    modified = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // we have a downloaded track, should we keep it?
                                boolean hasSavedFile = keepDownloads && activity.isCachedFileExisting(item.fileName);
                                if (hasSavedFile) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            // sync cache service with audio service
                            CacheItem.CacheState cacheState = item.state;
                            // Queued records are queued again when auto-download is on. Records
                            // marked PLAYING or STREAMING that are not the service's current track
                            // are set to STOPPED.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(track.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !current)) {
                                // the audio service isn't playing this track
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // Only the service's current track on this playlist gets its live state,
                        // STREAMING, PLAYING or PAUSED, written into the cache record.
                        if (!samePlaylist || !current) {
                            continue;
                        }
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                            }
                            modified = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run; no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.cached) {
                                boolean hasSavedFile = keepDownloads && activity.isCachedFileExisting(item.fileName);
                                if (!hasSavedFile) {
                                    activity.cacheService.setItemFlag(url, false);
                                    modified = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasSavedFile = keepDownloads && activity.isCachedFileExisting(item.fileName);
                                if (hasSavedFile) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The Boolean from doInBackground decides whether the list is redrawn; a cancelled task
         * skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean modified = (Boolean) result;
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist, so another screen's
     * session cannot change this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // only react while our playlist is the one being played
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown. Preparing resets the
                // progress and shows pause. Stopped resets progress and blanks any real title.
                // Playing syncs from the service. Paused shows play and blinks the time. Every
                // state change redraws the rows.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    }
                }
                // update the row displays
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is applied at once, so a seek shows without waiting for
                    // the next one-second tick.
                    int seekTo = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setTimeText(TimeFormatter.format(seekTo));
                } else {
                    int seekTo = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekTo));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped and a real title is already shown becomes blank instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title line; an error with no message is ignored.
                String error = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
