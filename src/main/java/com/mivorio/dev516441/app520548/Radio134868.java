/*
 * Drives a radio station list: it shows a playlist in a RecyclerView, controls a bound
 * AudioService through start-service intents, and keeps the control bar in step with the service's
 * local broadcasts. The playlist is either built straight from resource arrays in onCreate or
 * requested from Radio134868_PlaylistManager, whose LOAD, EXPAND and SAVE results come back
 * through PlaylistManagerReceiver. Whichever of the service connection or the playlist arrival
 * completes the pair (playlist plus service) reconciles the two playlists and consumes the
 * one-shot auto-play request. Row context menus chain write-settings and storage permissions
 * before SetRingtoneService runs, and track info runs as progress dialog 3 followed by info dialog
 * 2. onStart binds and registers receivers and onStop undoes both, so every service-dependent path
 * checks audioService for null.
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
 * The activity passes itself three times to PlaylistAdapter in updateListAdapter: once as the
 * general context, and once each as the row click listener and the row context menu listener.
 * Button clicks on play, pause and stop also come here through onClick.
 */
public class Radio134868 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean radioMode = true;

    /**
     * Shared by every instance of the activity. isParentReachable asks it about this activity with
     * the "material" tag.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 marks "not filled yet". onCreate replaces it with AppInfo.getAccentColor, and the result
     * is later handed to AppInfo.getAppName for the fallback share text.
     */
    int defaultIconId = -1;
    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) and which row waits on a
     * permission step. The values must survive the rationale dialog, the system write-settings
     * screen (request code 50) and the runtime permission prompt. -1 in either field means nothing
     * is pending, and every finish or cancel path resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read by isNewBadUrl and saved and restored under the "LastBad7Html" key. A live stream whose
     * URL equals this value skips the metadata fetch and opens the info dialog with empty
     * metadata.
     */
    volatile String lastBadUrl;
    /**
     * The track whose info is being fetched. It is non-null only between showDialog(3) and
     * showTrackInfo, and it is parcelled into the saved state so the fetch can be resumed.
     * infoTask is the running fetch, which the progress dialog's cancel listener and onDestroy
     * cancel.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * The activity's own playlist. When the service already holds a matching playlist, this field
     * is pointed at the service's instance, so current index and playback state are shared with
     * the service rather than copied.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private CacheConnectionTask cacheBinding;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver playbackReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resource arrays describe a playlist that needs expanding. It decides
     * whether onCreate asks the manager to load the JSON file or builds the list from resources.
     * It also decides whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set when bindService is called and cleared only when onStop unbinds. It keeps onStart from
     * issuing a second bind while the first connection is still pending.
     */
    private boolean audioBindRequested;
    private boolean cacheBound;
    /**
     * Together with autoPlayTrack, a one-shot auto-play request. autoPlayTrack is the track index
     * taken from the launch intent, and -1 means none. autoPlayPending means "play track 0", and
     * it is set only on a fresh launch that did not come from a notification. Whichever of the
     * service connection or updateListAdapter sees both playlist and service first consumes the
     * request and clears it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be this app's ServiceBinder, and the service comes out of
            // its serviceRef. The null checks that follow cover serviceRef yielding no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
            // The service may already be paused on this playlist from an earlier session. In that
            // case the blinker starts so the frozen time flashes, matching what the Paused
            // broadcast does.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            // Reconciles the two playlists. If the service has none, it gets ours with player type
            // 3 and auto start off. If the service's playlist matches ours, the activity adopts
            // the service's object and rebinds the adapter to it, so the list shows the live
            // current track. Otherwise the service keeps playing its other playlist untouched.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                }
                // Computed after the reconciliation above, because the service's playlist may have
                // just been set to ours.
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                // A specific track wins over the generic "play first track" request. Playback
                // starts only if the service is stopped, or is paused on a different playlist, so
                // a running or paused session of this playlist is never restarted. Example:
                // autoPlayTrack 2 while the service plays another playlist leads to neither call,
                // yet both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()) playTrack(autoPlayTrack);
                    else if (audioService.isPaused() && !isPlaylistActive) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()) playTrack(0);
                    else if (audioService.isPaused() && !isPlaylistActive) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference, and onDestroy sets it
        // to null.
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Once connected, the cache service is pointed at the shared "audio_cache.dat" file.
            // mergeAndDelete is then called with this activity's own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134868_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBinding as well lets a later connection attempt start from scratch.
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * The inflated body of dialog 2. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The texts shown by dialog 2. showTrackInfo fills them, onSaveInstanceState persists them,
     * and onPrepareDialog renders them. An empty or null field hides that section's heading, line
     * and text. trackInfoScrollY is the description scroll offset that is restored after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and it is saved so the content is not refilled for a dialog the user already closed.
     */
    boolean showingTrackInfo;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh item once it is found. needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Looked up lazily. playTrack and onStop reset it to null, and updatePlaybackUi fetches the
     * service's now-playing text only while it is null. Nulling it therefore forces a title
     * refresh on the next UI update.
     */
    private TextView trackTitleView;
    /**
     * The last title text set. It is kept apart from the view so it survives recreation through
     * the "StatusText" key, and it is compared against the no_track placeholder when playback
     * stops.
     */
    private String statusText;
    /**
     * Usually null. The Stopped broadcast looks it up, and onStop drops it. progressUpdater and
     * the position broadcast fall back to updating only the time text when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another popup.
     */
    private Toast toast;
    /**
     * Overwritten by applyToolbarColor, which onCreate calls with -1 and the toolbar swatch
     * callback calls again later.
     */
    private int toolbarTextColor;
    private int toolbarAccentColor;
    private int toolbarColor;
    private boolean audioBound;
    /**
     * Gate the ringtone, notification and alarm context menu entries and their handlers. With the
     * defaults here, only share is offered.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Flipped on each blinker tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible;
    private Blinker blinker;
    /**
     * Created in the constructor, so it posts to the looper of the thread that creates the
     * activity. showTrackInfo and the track-info failure paths post their dialog work through it.
     */
    private final Handler handler;
    /**
     * Reposts itself every 1000 ms while the service reports playing, so at most one chain should
     * run. updatePlaybackUi removes pending callbacks before posting, and onStop removes them from
     * both possible host views.
     */
    private Runnable progressUpdater;
    /**
     * Records the display rotation at creation. -1 means it was not read.
     */
    private int displayRotation;

    public Radio134868() {
        playerType = PlayerType.STREAM;
        toast = null;
        toolbarTextColor = -536870913;
        toolbarAccentColor = -536870913;
        audioBound = false;
        audioBindRequested = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Each tick toggles the current time view. Starting with blinkVisible false, the first
        // tick hides the time and the second shows it again. Every Preparing, Stopped and Playing
        // broadcast stops the blinker and forces the view back to visible.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                        textView = currentTimeView;
                    } else {
                        visibility = View.INVISIBLE;
                        textView = currentTimeView;
                    }
                    textView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position. -1 means no position, which shows "0:00" and passes -1 to
        // the seek bar. The runnable is posted again on the seek bar when one exists, otherwise on
        // the time view, and only while the service is playing, so pausing ends the chain on its
        // next tick.
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Lower-cases the type label, so the result is "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text of the form "title (album, artist, year)". Empty parts are dropped and the
     * parentheses are left out when all three are empty. Remote tracks get their URI appended
     * after a space. A track without a title is described by its URI alone. Example: title "Jazz
     * FM", album empty, artist "Host", year "1999" gives "Jazz FM (Host, 1999)". The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String titleDescription = "";
        if (track != null) {
            String trackTitle = track.title;
            boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
            if (hasTitle) {
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackShoutcast = track.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    titleDescription = trackTitle + " (";
                    if (hasAlbum) {
                        titleDescription = titleDescription + trackAlbum;
                        if (hasArtist)
                            titleDescription = titleDescription + ", " + trackArtist;
                        if (hasShoutcast)
                            titleDescription = titleDescription + ", " + trackShoutcast;
                    } else if (hasArtist) {
                        titleDescription = titleDescription + trackArtist;
                        if (hasShoutcast)
                            titleDescription = titleDescription + ", " + trackShoutcast;
                    } else if (hasShoutcast)
                        titleDescription = titleDescription + trackShoutcast;
                    titleDescription = titleDescription + ")";
                } else
                    titleDescription = trackTitle;
                if (track.isRemote())
                    if (titleDescription.length() > 0)
                        titleDescription = titleDescription + " " + track.uri;
                    else
                        titleDescription = titleDescription + track.uri;
            } else {
                String audioItemDescription = track.uri;
                if (audioItemDescription != null && audioItemDescription.length() > 0)
                    titleDescription = track.uri;
            }
        }
        return getString(R.string.listening_to, titleDescription);
    }

    /**
     * Second step of the sound-setting chain, after write-settings access is confirmed. If storage
     * write permission is missing, a rationale dialog or a direct request follows, and the action
     * type doubles as the request code so onRequestPermissionsResult can tell ringtone,
     * notification and alarm apart. If permission is held, the sound is set at once and the
     * pending values are cleared.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        // checkSelfPermission returns PackageManager.PERMISSION_GRANTED, which is 0, when access
        // is held, so any other value means it must still be requested.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and
                                    // BUTTON_POSITIVE, because showConfirmDialog wires the same
                                    // listener to both buttons. Only OK goes on to the system
                                    // prompt, and the stored type is reused as its request code.
                                    case -2:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio134868.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
        } else {
            // request type 3 (alarm) maps to sound type 4
            switch (type) {
                case 1:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Receives the fetched metadata for a track. It clears infoTask and pendingItem right away so
     * a cancel or a destroy no longer touches a finished task. The dialog work is posted through
     * the handler.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata trackData) {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                public final void run() {
                    // Dismisses and forgets progress dialog 3, so the next showDialog(3) builds a
                    // fresh one and runs onPrepareDialog again.
                    removeDialog(3);
                    // Metadata counts only when present and not the shared empty instance. The
                    // song title then goes under the track title after a blank line, and the
                    // stream status, listener counts, peak, maximum and bitrate are joined one per
                    // line.
                    if (trackData != null && trackData != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (trackData.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + lineSep + lineSep + trackData.getSongTitle();
                        else
                            trackInfoTitle = track.title;
                        trackInfoShoutcast =
                                getString(trackData.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners)) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners)) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners)) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate));
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so dialog 2 hides those
                    // three sections for data coming through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(track.uri);
                }
            });
    }

    /**
     * Writes the mode to both the activity's and the service's playlist, which may be the same
     * object, and persists it under PLAYLIST_MODE. commit writes synchronously. The toast appears
     * only for a non-empty message, which is why the menu paths pass null.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            android.content.SharedPreferences.Editor preferencesEditor = audioPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Applies the repeat mode to the service and to the playlist and persists it under
     * REPEAT_MODE. The repeat indicator button reads that key to pick the next mode in its cycle.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            android.content.SharedPreferences.Editor preferencesEditor = audioPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Both buttons share one click listener, so the listener must switch on the button id. The
     * separate cancel listener covers back presses and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and holds this activity's playlist.
     * Example: the service playing another station leaves the play button visible here. Both
     * buttons are looked up lazily because they live in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisAudioSet = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playingThisAudioSet)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playingThisAudioSet)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True for any non-null URL different from lastBadUrl, including when lastBadUrl is still
     * null. A null URL is never treated as new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step for sound actions on Android M and later. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues the chain from
     * the stored type and row. Cancel or back clears them.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means "take the text color from the toolbar_theme attribute". If that attribute does not
     * resolve (id 0), the previous color is kept. The accent falls back to the text color unless
     * the theme yields a secondary color. The same color then tints the play, pause and stop icons
     * and the title and time texts.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarTextColor = toolbarTextColor;
            }
        } else
            this.toolbarTextColor = toolbarTextColor;
        toolbarAccentColor = this.toolbarTextColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTextColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.toolbarTextColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.toolbarTextColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones (type 1) a telephony radio present. Each failure shows its own
     * toast and stops. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and reports back through broadcasts that SetRingtoneReceiver listens
     * for.
     */
    private void setSoundFromItem(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex))
                    selectedItem = playlist.getItem(itemIndex);
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String shortMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, shortMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is found on first use. Calls before the controls are inflated do nothing.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Moves the playlist cursor and then takes the item from the adapter, so an index the adapter
     * cannot resolve plays nothing. With a service present, the service gets the playlist, player
     * type 3 and a play intent carrying the index. If the service is not bound yet, the same
     * intent is used to bind, and the connection callback updates the UI. recyclerView must
     * already exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = adapter.getItem(trackIndex);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Forces updatePlaybackUi to fetch the new now-playing text instead of keeping the
                // old title.
                trackTitleView = null;
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * The text is stored even when the view is not found, so onSaveInstanceState can still persist
     * it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to display
     * names. Any other value throws IllegalArgumentException, so callers must pass only these
     * three types.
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and save the
     * result to the JSON file. The playlist settings travel through the static setCurrentPlaylist
     * rather than the intent, so they are set before startService. The refresh spinner stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio134868_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134868/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio134868_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio134868_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio134868_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio134868_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio134868_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134868_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and menu
     * listener, and later calls only swap the playlist. The saved scroll position is then
     * restored. If the service is present, the one-shot auto-play request is consumed under the
     * same rules as in the service connection, and both flags end cleared whenever either request
     * was set.
     */
    private void updateListAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134868));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack(autoPlayTrack);
                else if (audioService.isPaused() && !isPlaylistActive) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack(0);
                else if (audioService.isPaused() && !isPlaylistActive) playTrack(0);
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * One preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from the activity-private file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity-private preferences that saveListPosition writes. The
     * default is 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row. -1, meaning no row is completely visible, is stored as 0.
     * The playlist's playback state and current index are saved as well. Nothing is written before
     * the layout manager exists.
     */
    private void saveListPosition() {
        int firstVisibleItem = 0;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever its playback state.
     * Control buttons and service broadcasts use it to decide whether they concern this activity.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A device without a telephony service
     * object counts as having a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available, the spinner expands now and nothing stays pending. Otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean isLoading = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            isLoading = false;
        }
        startProgressWhenReady = isLoading;
    }

    /**
     * Also clears any remembered spinner request, so a later menu creation does not bring it back.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is fetched only when its view
     * was reset. The time shows the position or "0:00". Callbacks are removed before posting, so
     * repeated calls keep a single progress chain running. Finally the play and pause buttons
     * follow the service state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                String currentTime;
                if (currentPosition != -1)
                    currentTime = TimeFormatter.format(currentPosition);
                else
                    currentTime = "0:00";
                setCurrentTimeText(currentTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through the static holder, then asks it to write
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.action.SAVE",
                        null, this, Radio134868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134868_playlist.json");
        Radio134868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position.
     * onContextItemSelected decodes them the same way. The ringtone entry also needs a telephony
     * radio, matching the check in setSoundFromItem.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The activity classes listed in this resource array are treated as possible parents for
     * navigation.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access was granted, the stored
     * action continues to the storage-permission step. Otherwise the pending values are dropped.
     * Other request codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) setSoundWithPermission(pendingRequestType, pendingItemIndex);
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play uses the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service when it holds this playlist. Otherwise only the local cursor moves and
     * the list redraws to show it. Shuffle toggles between the two modes. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, starting from the persisted value, which defaults to
     * OFF. Example: a stored ONE_TRACK becomes ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            default:
                break;
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_shuffle:
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Decodes the menu built in onCreateTrackContextMenu: the item id is the row position and the
     * group id is the action. Items with id -1 and unknown groups go to the superclass. Every
     * handled group returns true, even when a guard inside skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        int position = item.getGroupId();
        switch (position) {
            default:
                return super.onContextItemSelected(item);
            // Info only records the track and opens progress dialog 3. The fetch itself starts in
            // onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Each sound action first needs write-settings access, then storage permission. The
            // two helpers hand the same type and row along the chain.
            case 1:
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        setSoundWithPermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                break;
            case 2:
                if (notificationSoundEnabled)
                    if (canWriteSettings())
                        setSoundWithPermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                break;
            case 3:
                if (alarmSoundEnabled)
                    if (canWriteSettings())
                        setSoundWithPermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                break;
            // Uses describeTrack for the text. If that text is empty, it falls back to "listening
            // to" plus the app name.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String itemTitle = describeTrack(audioItem);
                            if (itemTitle.length() == 0) itemTitle =
                                    getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconId));
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", itemTitle);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Download only, for downloadable tracks that are not live streams. Without a bound
            // cache service, a DOWNLOAD intent starts it with auto-play off. Otherwise the
            // download is queued directly.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                            cacheService.queueDownload(audioItem.uri);
                }
                break;
            // Downloads a track and then plays it. The play intent for AudioService carries index,
            // player type 3, playlist id, manager prefix and title, plus a nested PendingIntent
            // that reloads the saved playlist JSON. Each PendingIntent takes a fresh request code
            // from RequestCodes.next(), so the two stay distinct. The cache service receives the
            // play PendingIntent directly, or through a DOWNLOAD intent with auto-play on.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int playerIntentId = RequestCodes.next();
                        Playlist pl = playlist;
                        String audioTitle = audioItem.title;
                        Intent playerIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", id);
                        playerIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (pl != null) playerIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", pl.id);
                        playerIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134868_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                            playerIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", audioTitle);
                        Intent loadIntent;
                        loadIntent = Radio134868_PlaylistManager.createLoadIntent(this, "Radio134868_playlist.json");
                        playerIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playerPendingIntent =
                                PendingIntent.getService(this, playerIntentId, playerIntent, 0);
                        if (playerPendingIntent != null) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true, playerPendingIntent);
                            else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", playerPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Deletes the cached file for the row, directly through the bound cache service or by
            // starting the service with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        if (cacheService == null) {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else
                            cacheService.deleteCachedFile(audioItem.uri);
                }
                break;
            // Cancelling needs the bound cache service. There is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the current item of the playlist the
            // service holds. Otherwise the command is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Resets the saved progress of the row to 0. For the current item of the active
            // playlist, the service position is reset too. Without a cache service, only the
            // current item leads to a list redraw.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean doUpdate = false;
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        doUpdate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            doUpdate = true;
                        }
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Order matters. The controls stub is inflated before the play, pause and stop buttons are
     * looked up, because they come from the radio_controls layout. Saved state is restored before
     * the playlist logic, because the track-info flags affect the load age. Only then is the
     * playlist either requested from the manager or built from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134868_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultIconId == -1) defaultIconId = AppInfo.getAccentColor(this);
        boolean gettingTrackInfo = false;
        boolean exhausted = false;
        // Restores the info dialog texts, the pending fetch, the spinner state and the expandable
        // flag. A restored pendingItem counts as "getting track info" even when the dialog flag
        // was false.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            exhausted = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only on a fresh launch that did not come from a
        // notification. A relaunch with saved state keeps whatever the service is doing.
        autoPlayPending = savedInstanceState == null && !exhausted;
        // While the manager is still loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. A fresh start still computes the expandable flag,
        // and the spinner shows only during expansion.
        if (Radio134868_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134868_track_types, R.array.Radio134868_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio134868_PlaylistManager.isExpanding(this)) showRefreshAction();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134868_track_types, R.array.Radio134868_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist older than one day is reloaded unless track info is being shown
                long maxAge = gettingTrackInfo || showingTrackInfo ? 0L : 86400000L;
                Intent loadIntent =
                        new Intent("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.action.LOAD", null, this, Radio134868_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134868_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays, so the list fills without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134868/radio_playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio134868_track_files, R.array.Radio134868_track_titles, R.array.Radio134868_track_descriptions, R.array.Radio134868_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updateListAdapter();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info. Its inflated body is kept so onPrepareDialog can fill it on every
     * show, and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog. Cancelling it cancels the fetch, drops the pending track and removes the dialog so
     * it is rebuilt next time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only while needRefreshAction holds, and a spinner request made before the menu existed
     * is replayed here. Removing the item also sets refreshItem to null, so later spinner calls
     * only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops references before the superclass tears down, so a
     * late result finds no pending track.
     */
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

    /**
     * Share text prefers the service's now-playing text, unless it is empty or the no_track
     * placeholder, and appends the URI of a remote current item. Without a track in the service,
     * the playlist's current item is described instead. The last fallback is "listening to" plus
     * the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String currentTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track)))
                        currentTrack = getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrack.length() > 0) currentTrack = currentTrack + " ";
                        currentTrack = currentTrack + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    currentTrack = describeTrack(playlist.getCurrentItem());

                if (currentTrack.length() == 0) currentTrack =
                        getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconId));

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", currentTrack);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                result = true;
                break;
            // The list position is saved before expanding, so the rebuilt list can scroll back to
            // it when updateListAdapter runs.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }
        boolean superResult;
        superResult = result || super.onOptionsItemSelected(item);
        return superResult;
    }

    /**
     * Saves the scroll position and current track every time the activity loses the foreground.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Case 2 fills the info dialog. Each of artist, album, year, stream status and description
     * shows its heading, divider line and text only when its string is non-empty. Case 3 starts
     * the fetch for pendingItem with the task type matching the track.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        View lineView;
        TextView textView;
        switch (id) {
            default:
                break;
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText =
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout. Scrolling before the
                            // text is measured would have no effect.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // For a live stream, a URL not equal to lastBadUrl starts a MetadataTask. A URL
                // equal to it goes straight to showTrackInfo with empty metadata. Assets open a
                // file descriptor under the playlist folder, and other tracks run StreamInfoTask
                // on their URI. Without a pending track, a failure runnable is posted.
                final AudioItem pendingItemCopy = pendingItem;
                if (pendingItemCopy != null) {
                    if (pendingItemCopy.type.isLiveStream()) {
                        if (isNewBadUrl(pendingItemCopy.uri)) {
                            pendingItem = pendingItemCopy;
                            Radio134868MetadataListener streamCallback = new Radio134868MetadataListener(this, pendingItemCopy);
                            MetadataTask streamTask = new MetadataTask(streamCallback);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { pendingItemCopy.uri });
                            return;
                        }
                        showTrackInfo(pendingItemCopy, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = pendingItemCopy;
                    Radio134868TrackInfoListener infoCallback = new Radio134868TrackInfoListener(this, pendingItemCopy);
                    if (pendingItemCopy.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                        infoTask = assetTask;
                        try {
                            String filename = pendingItemCopy.uri;
                            // Joins folder and file name. Example: folder
                            // "Radio134868/radio_playlist_3" and uri "a.mp3" give
                            // "Radio134868/radio_playlist_3/a.mp3". A null or empty folder leaves
                            // just "a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio134868/radio_playlist_3";
                            String filepath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filepath) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Radio134868TrackInfoWithoutTags(this, pendingItemCopy));
                            return;
                        }
                    }
                    StreamInfoTask urlTask = new StreamInfoTask(infoCallback);
                    infoTask = urlTask;
                    urlTask.execute(new String[] { pendingItemCopy.uri });
                    return;
                }
                if (handler != null)
                    handler.post(new Radio134868TrackInfoFailure(this));
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the action types passed by setSoundWithPermission. The sound is set
     * only when the first result is granted. The pending values are cleared after every result,
     * including codes this activity did not issue.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) AdManager.refresh();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Sets retainingInstance, which onPause clears again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description scroll offset is read from the live view only while the info dialog is
     * showing. Otherwise the last stored value is saved as it is.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent carrying player type 3, unless a bind is already done
     * or pending. The three local receivers are registered only when their fields are null, which
     * prevents double registration. The final UI refresh covers a service that is already bound.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null,
                    this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (playbackReceiver == null) {
            // Playback receiver: state, now-playing text, position, track change and error
            // broadcasts from the audio service.
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            playbackFilter.addCategory("android.intent.category.DEFAULT");
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) broadcastManager.registerReceiver(playbackReceiver, playbackFilter);
        }
        if (ringtoneReceiver == null) {
            // Ringtone receiver: success and error results from SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            // Playlist receiver: the manager's load, not-loaded, saved, expanded and error results
            // for this activity's playlist.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds and resets both bind flags so the next onStart binds again,
     * unregisters the receivers, and stops the progress chain on both possible host views. The
     * cached title and seek bar are dropped so they are looked up again, and the spinner is
     * hidden.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio134868_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, so only the text color is applied.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) controlsBar.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist in the background and brings cache records in line with the files on disk
     * and with current playback. The loop stops early once cancelled. It returns whether any
     * record changed, and onPostExecute redraws the list only then and only if the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134868 activity;

        protected final Object doInBackground(Object[] parms) {
            boolean changed = false;
            if ((activity.playlist == null) || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService mCacheService = activity.cacheService;
                }
            } else {
                // keepCachedItems mirrors the global cache setting, and cacheFullPlaylist the
                // auto-download setting. With caching off, cached flags and DOWNLOADED states are
                // cleared. With caching on, they follow whether the cached file still exists at
                // getFilePath.
                boolean keepCachedItems = CacheSettings.isCacheEnabled();
                boolean cacheFullPlaylist = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying1 = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in for the
                    // current track, so no row matches and every PLAYING or STREAMING record
                    // becomes STOPPED.
                    AudioItem currentItem = isPlaying1 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks1 = activity.playlist.size();
                    for (int i = 0; i < totalTracks1 && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItemMatch = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!keepCachedItems) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    } else {
                                        boolean localFileExists = false;
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            localFileExists = (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (!localFileExists) {
                                            activity.cacheService.setItemFlag(fromUri, false);
                                            changed = true;
                                        }
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepCachedItems) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    } else {
                                        boolean localFileExists = false;
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            localFileExists = (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (localFileExists)
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        else
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Records still QUEUED are queued again when auto-download is on,
                                // but only for downloadable tracks that are not live streams.
                                if (cacheFullPlaylist && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.queueDownload(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaying1) || (!currentItemMatch)) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state follows the service, even if the cache does
                            // not track it yet. Playing maps to STREAMING or PLAYING depending on
                            // streaming, and paused maps to PAUSED.
                            if (isPlaying1 && currentItemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file and flag reconciliation runs.
                    // Play states are left alone.
                    int totalTracks2 = activity.playlist.size();
                    for (int i = 0; i < totalTracks2 && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!keepCachedItems) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    } else {
                                        boolean localFileExists = false;
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            localFileExists = (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (!localFileExists) {
                                            activity.cacheService.setItemFlag(fromUri, false);
                                            changed = true;
                                        }
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepCachedItems) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    } else {
                                        boolean localFileExists = false;
                                        if ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            localFileExists = (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (localFileExists)
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        else
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            boolean itemsChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist and
     * reconcile it with the service. NOT_LOADED falls back to expanding. SAVED is ignored, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean isPlaying;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Captured before the playlist is replaced. It means the service had no playlist
                // or held one matching the old list, so the service should follow the new list.
                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                Playlist playlistLoaded = Radio134868_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    // The new playlist always gets repeat OFF and the current shuffle mode,
                    // whatever was stored with it.
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistLoaded = playlist;
                    if (audioService != null && playlistLoaded != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            Playlist.ensureInitialized();
                            // When the service holds a different object with matching content, the
                            // current index is carried over. The service's own index is kept
                            // unless it is -1 or points at another item than the one playing; then
                            // the playing item is searched by identity and then by URI. Example:
                            // the playing item at index 4 found under index 2 gives index 2. A
                            // non-matching service playlist is left untouched.
                            if (!audioServicePlaylist.equals(playlist)) {
                                if (audioServicePlaylist.matches(playlistLoaded)) {
                                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem currentAudioItem = audioService.getCurrentItem();
                                        if (currentAudioItem != null) {
                                            trackIndex = playlistLoaded.indexOf(currentAudioItem);
                                            if (trackIndex == -1) trackIndex = playlistLoaded.indexOfUri(currentAudioItem.uri);
                                        } else trackIndex = -1;
                                    }
                                    if (playlistLoaded.isValidIndex(trackIndex)) playlistLoaded.setCurrentIndex(trackIndex);
                                } else playlistLoaded = null;
                            }
                            if (playlistLoaded != null) playlistLoaded.playbackState = audioService.getState();
                        }
                        if (playlistLoaded != null) {
                            audioService.setPlaylist(playlistLoaded);
                            audioService.playerType = 3;
                        }
                    }
                    updateListAdapter();
                    // Only the LOADED path writes the playlist back to the file and refreshes the
                    // controls and blinker. The EXPANDED path relies on the manager's
                    // save-after-expanding flag.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same reconciliation as for a loaded playlist. Afterwards the refresh spinner is
                // hidden, whether or not a playlist arrived.
                isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                Playlist playlistLoaded = Radio134868_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistLoaded = playlist;
                    if (audioService != null && playlistLoaded != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            Playlist.ensureInitialized();
                            if (!audioServicePlaylist.equals(playlist)) {
                                if (audioServicePlaylist.matches(playlistLoaded)) {
                                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem currentAudioItem = audioService.getCurrentItem();
                                        if (currentAudioItem != null) {
                                            trackIndex = playlistLoaded.indexOf(currentAudioItem);
                                            if (trackIndex == -1) trackIndex = playlistLoaded.indexOfUri(currentAudioItem.uri);
                                        } else trackIndex = -1;
                                    }
                                    if (playlistLoaded.isValidIndex(trackIndex)) playlistLoaded.setCurrentIndex(trackIndex);
                                } else playlistLoaded = null;
                            }
                            if (playlistLoaded != null) playlistLoaded.playbackState = audioService.getState();
                        }
                        if (playlistLoaded != null) {
                            audioService.setPlaylist(playlistLoaded);
                            audioService.playerType = 3;
                        }
                    }
                    updateListAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.mivorio.dev516441.app520548.Radio134868.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. STATE_CHANGED
     * updates title, buttons, time and blinker for the new state and then redraws the rows.
     * POSITION_CHANGED moves the seek bar and time, with 0 when the extra is missing. Now-playing
     * text and error messages go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player clears the title unless it already shows the no_track
                    // placeholder. The seek bar is looked up here, so later position updates can
                    // move it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Pausing keeps the time visible but makes it flash until the next Preparing,
                    // Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(intentAction)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and the
                // title shows something other than the placeholder, the title is blanked instead,
                // matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
