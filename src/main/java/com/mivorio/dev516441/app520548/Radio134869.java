/*
 * Shows a radio playlist in a list with transport controls and drives playback by binding to
 * AudioService and sending it action intents through startService. The playlist comes either
 * straight from resource arrays or, when expandable, from Radio134869_PlaylistManager, which
 * loads, expands and saves it and hands the result back through a static current-playlist slot
 * plus local broadcasts. onCreate wires the views and starts the load, onStart binds the service
 * and registers the local broadcast receivers, and onStop saves, unbinds and unregisters them.
 * Long-press menus add a track info dialog, cache actions and a set-as-ringtone flow that may pass
 * through permission prompts before SetRingtoneService starts.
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
 * Acts as its own listener three ways: onClick handles the control buttons, onTrackClick handles
 * row taps, and onCreateTrackContextMenu builds the long-press menu. Each long-press item's id
 * carries the playlist position and its group id picks the action.
 */
public class Radio134869 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet set; onCreate assigns it only while it still holds -1. The value is passed
     * to AppInfo.getAppName to build the fallback share text.
     */
    int appId = -1;

    // Playback state
    private String statusText;

    // Parent activity
    private static boolean initialized = true;
    /**
     * Static, so a single checker instance is shared by every instance of this activity;
     * isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Playlist
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts null on the expandable path until the manager broadcasts a loaded or expanded list.
     * It can be replaced by the service's own Playlist instance in onServiceConnected, so the
     * activity and the service then share one object and one current index.
     */
    private Playlist playlist;

    // Audio
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in onCreate, before onStart registers the three receivers on it, and used again in
     * onStop to unregister them.
     */
    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the connection is still
     * pending. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set only by cacheConnection. Most cache actions test cacheService for null and fall back to
     * sending an intent to AudioCacheService when it is missing.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop; when it runs, its activity field has to be set before
     * execute, because doInBackground reads everything through that field.
     */
    private CacheSyncTask syncTask;
    private CacheConnectionTask cacheBinding;

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Capability switches read in onCreateTrackContextMenu and onContextItemSelected. With these
     * values only the share entry is offered among the set-as and share items, and showShareAction
     * keeps the share button in the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    // UI state
    private SeekBar seekBar;
    private TextView timeCurrent;
    /**
     * Both colors start at the same constant and are overwritten in applyToolbarColor, where
     * primaryColor changes only when a theme color resolves or the caller passes a color other
     * than -1.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * Reused by showToast, so a new message replaces the text of the visible toast instead of
     * queueing another one.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every blinker tick so the elapsed-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so runnables posted from track info callbacks run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * The wrapped runnable toggles the time view once per tick. AudioServiceReceiver starts it for
     * preparing, playing and stopped states and stops it on pause, so a paused time display stays
     * at whatever visibility it last had.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling loop: each run reads the service position, updates the seek bar and time
     * text, and posts itself again one second later while the service is still playing. It stops
     * once playback stops, and onStop removes any pending post from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the bar still receives
                    // -1 and the text falls back to 0:00 instead of formatting the value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting from inside run keeps exactly one chain alive as long as
                    // updateFromService removes pending callbacks before starting a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Ringtone editing
    private int ringtoneType = -1;
    /**
     * Holds a pending set-as request (ringtoneType) and its playlist position across permission
     * dialogs and the system settings screen; -1 in both means nothing is pending. Every exit path
     * of that flow resets them to -1.
     */
    private int trackIndex = -1;

    // Configuration change via device rotation
    private int displayRotation = -1;
    /**
     * Read from the AutoPlayTrack intent extra; whichever of onServiceConnected and refreshList
     * first finds both the service and the playlist ready plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Playing track 0 once is wanted only on a fresh launch that did not come from a notification,
     * and it is consumed the same way as autoPlayTrack.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    // Options menu
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found. Saved and restored with instance
     * state.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Computed from the track type and file arrays through Playlist.isExpandable; it selects the
     * manager-driven load path in onCreate and gates the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the description is set in onPrepareDialog.
     */
    int scrollY;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled in each time onPrepareDialog runs
     * for that id.
     */
    private View trackInfoView;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream URL equal to this value skips the metadata fetch and shows empty metadata
     * instead; it survives recreation through the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; set before showDialog(3), read by onPrepareDialog to
     * start the task, and cleared on cancel, on failure and when showTrackInfo runs.
     */
    AudioItem infoItem;
    /**
     * Texts shown by dialog 2; each empty or null one hides its heading, divider and text view.
     * All are saved and restored with instance state.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the current index.
     * Previous and next go to the service only when it is playing this playlist; otherwise they
     * just move the local cursor and redraw the rows. Every branch that needs the service does
     * nothing while it is unbound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The same player type constant is written to the service field and put into
                    // the PLAY extras, as in the other places in this class that start playback.
                    audioService.playerType = 3;
                    Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to index 0 when no playlist is loaded yet.
                    playAction.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playAction.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(playAction);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent pauseAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAction);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAction);
                }

            } else if (id == R.id.prev) {

                // isPlayingPlaylist needs a bound service and a playlist that matches the one the
                // service holds, so after a list switch these buttons move only the local
                // selection.
                if (isPlayingPlaylist()) {
                    Intent prevAction = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevAction);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent nextAction = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextAction);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with a confirmation toast.
                if ((playlist != null ? playlist.shuffleMode : currentShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a null
                // repeat mode is treated as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
     * The item id is the playlist position put there by menu.add, and the group id selects the
     * action. Every known group returns true even when a capability flag blocks it, so only
     * unknown groups and the -1 id reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // Set as ringtone
                    // Writing a system sound needs the write-settings permission first; without it
                    // the request is parked and the user is sent to the settings screen, and
                    // onActivityResult resumes it.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestSetAs(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    result = true;
                    break;
                case 2: // Set as notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestSetAs(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    result = true;
                    break;
                case 3: // Set as alarm sound
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestSetAs(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    result = true;
                    break;
                case 4: // Share
                    if (canShare) {
                        // A share intent is sent only when an item is found; missing playlists or
                        // items just show a toast.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                String shareText = describeItem(item1);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            infoItem = item1;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 11: // Pin track
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Both PendingIntents get fresh request codes because
                            // PendingIntent.getService with flags 0 returns an existing matching
                            // PendingIntent with its old extras, which would replay an earlier
                            // track index.
                            int requestCode = RequestCodes.next();
                            // Local copy of the field used for the playlist id extra.
                            Playlist playlist = this.playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134869_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio134869_PlaylistManager.createLoadIntent(this, "Radio134869_playlist.json");
                            // The nested load intent lets whoever fires the play intent reload
                            // this playlist from its JSON file through the manager.
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download call directly;
                                // otherwise the same request, with autoplay and the play
                                // PendingIntent, goes to AudioCacheService as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadAndPlay = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadAndPlay.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item1.uri);
                                    downloadAndPlay.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    downloadAndPlay.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadAndPlay);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                case 12: // Download track only
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        // Same eligibility as pinning: the item has to be downloadable and not a
                        // live stream.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent download = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item1.uri);
                                download.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(download);
                            } else {
                                cacheService.queueDownload(item1.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13: // Cancel track download
                    // Cancelling needs a bound cache service; with none, the tap is consumed and
                    // nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    result = true;
                    break;
                case 14: // Play track
                // Groups 14 and 15 both play the tapped track.
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16: // Pause track
                    // Pause and stop act only when the service holds a matching playlist and the
                    // tapped row is its current index; auto start is turned off before sending the
                    // command.
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseAction);
                        }
                    }
                    result = true;
                    break;
                case 17: // Stop track
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopAction);
                        }
                    }
                    result = true;
                    break;
                case 18: // Uncache track
                    if (audioService != null && playlist != null) {
                        // Tracks whether anything changed so the rows are redrawn only then. For
                        // the current track of the service's playlist the player position is also
                        // reset, even with no cache service bound.
                        boolean playlistModified = false;
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(id)) // This track cancels playback if it's the current selection
                        {
                            // Clear cached media from the player
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            playlistModified = true;
                        } else // Just clear cached data from any track
                        {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                                playlistModified = true;
                            }
                        }
                        if (playlistModified) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case 19: // Delete track
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            // Deleting goes through a DELETE intent when the cache service is
                            // unbound and through a direct call when it is bound.
                            if (cacheService == null) {
                                Intent delete = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item1.uri);
                                startService(delete);
                            } else {
                                cacheService.deleteCachedFile(item1.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    break;
            }
        }

        // Only items this method did not claim fall through to the superclass.
        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * super.onCreate runs first, then the controls stub is inflated and the buttons and list are
     * wired before any instance state or intent extras are read, so setTrackTitle and refreshList
     * can find their views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart, which runs after onCreate, registers all receivers on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134869_activity_title);
        // The music_controls stub is replaced by the radio_controls layout; if inflation gives no
        // view the stub is hidden.
        ViewStub bottomStub = (ViewStub) findViewById(R.id.music_controls);
        if (bottomStub != null) {
            bottomStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id set in its own layout
            // instead of assigning a new one.
            bottomStub.setInflatedId(-1);
            View bottomView = bottomStub.inflate();
            if (bottomView == null) {
                bottomStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; missing views are tolerated because
        // every later use is null-checked.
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

        /*
         * Set up list and adapter
         */

        // Recycler
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, letting RecyclerView skip relayout of its
        // container on adapter updates.
        recycler.setHasFixedSize(true);

        // Layout Manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // App id
        if (appId == -1) {
            appId = AppInfo.getAccentColor(this);
        }

        // Restore instance state if non-null
        if (savedInstanceState != null) {
            // Keys here have to match the ones written in onSaveInstanceState; a missing boolean
            // reads as false and a missing string as null.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also caches the title view and keeps
            // statusText in step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Play from the intent if specified
        boolean autoPlay;
        // autoPlay here means the launch came from a notification; autoPlayTrack is -1 when the
        // extra is absent.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlay = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            autoPlay = false;
        }
        // A first launch from the launcher gives true; a rotation (saved state present) or a
        // notification launch gives false, so playback is not restarted in those cases.
        autoPlayFirst = (savedInstanceState == null) && !autoPlay;

        // Load the playlist if it hasn't been loaded already
        if (!Radio134869_PlaylistManager.isLoading(this)) {
            // When the manager is not already loading, an expandable playlist is requested
            // asynchronously from the JSON file; otherwise the list is built synchronously from
            // the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio134869_track_types,
                    R.array.Radio134869_track_files);
            if (playlistExpandable) {

                needRefresh = true;
                // 1000*60*60*24 is 86,400,000 ms, one day; a max age of 0 is sent instead while
                // the info dialog is showing or an info fetch is pending.
                long maxAge = !showingTrackInfo && (infoItem == null) ? 1000 * 60 * 60 * 24 : 0;

                // Load before expand
                Intent load = new Intent("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.action.LOAD", null, this, Radio134869_PlaylistManager.class);
                load.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134869_playlist.json");
                load.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(load);

            } else {

                // fromResources returns the expander that is configured from here on; the folder
                // set on the first builder is what asset paths are later prefixed with.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio134869/radio_playlist_5";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio134869_track_files,
                        R.array.Radio134869_track_titles,
                        R.array.Radio134869_track_descriptions,
                        R.array.Radio134869_track_types);
                // Repeat starts OFF and shuffle comes from currentShuffleMode; the class name
                // becomes the playlist id used for matching against the service's playlist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so the result will arrive by broadcast; the flags
            // are recomputed only on a fresh start, while a recreated activity keeps the restored
            // ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio134869_track_types,
                        R.array.Radio134869_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion still in progress shows the refresh progress, which is deferred if the
            // menu does not exist yet.
            boolean isExpanding = Radio134869_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshing();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertising
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // DisplayRotation
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 shows collected track info and id 3 is the indeterminate progress
     * shown while that info is fetched. onPrepareDialog fills or starts them each time showDialog
     * is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // rebuilt and refilled after the next recreation.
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
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                // Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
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

    /**
     * Inflates the options menu, keeps or drops the share and refresh items from the flags, and
     * captures the refresh item so startRefreshing and stopRefreshing can animate it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If we can't share then just remove the menu item
        if (showShareAction) {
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

        // Add the "Refresh" menu item for expandable playlists
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a refresh started before this menu existed.
            if (startProgress) {
                startRefreshing();
            }
        } else {
            // Remove the "Refresh" menu item from the menu
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134869_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The "material" argument is passed through to the shared checker together with this activity.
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
     * Loads the ad into the same container as onCreate once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancelling the fetch stops its listener from later posting dialog work for this destroyed
     * activity; the service reference is dropped last.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items do not set result and so always reach the superclass too; repeat items are
     * claimed only when a playlist exists. Menu-driven mode changes pass no message, so they show
     * no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                result = true;
                // Built from the service when it has a track: the now-playing phrase, then a space
                // and the item uri for remote items. Otherwise it describes the local current
                // item, and an empty result falls back to naming the app.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                result = true;
                // The list position is saved before expanding so the refreshed list scrolls back
                // to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAction);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the list position and playback state on every pause, which also covers rotation,
     * before refreshList restores the position.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Runs on every showDialog. For id 2 it copies the stored texts into the view, hiding any row
     * whose value is empty; for id 3 it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info dialog
                // Only fills the view while the dialog is meant to be showing and after
                // onCreateDialog has inflated it.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // Title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String s = trackTitle;
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    tv.setText(s);
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same visible-or-gone pattern repeats for album, year, the trackShoutcast
                // text and the description.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast content
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posting delays the scroll until after the newly set text is laid
                            // out; scrolling at once would clamp to the old content height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Getting track info dialog
                // Live streams fetch metadata from their URL unless it equals lastBadHtml. Other
                // items read tags from a bundled asset or from the stream URI. Any failure posts a
                // runnable instead of calling back directly.
                AudioItem item1 = infoItem;
                if (item1 != null) {
                    if (item1.type.isLiveStream()) {
                        String url = item1.uri;
                        // A URL that already matched lastBadHtml shows empty metadata right away.
                        if (isNewHtml(url)) {
                            infoItem = item1;
                            Radio134869MetadataListener listener = new Radio134869MetadataListener(this, item1);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(item1, TrackMetadata.empty());
                        }
                    } else {
                        infoItem = item1;
                        Radio134869TrackInfoListener listener = new Radio134869TrackInfoListener(this, item1);
                        if (item1.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String itemPath = item1.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder Radio134869/radio_playlist_5 and uri a.mp3, the
                                // asset opened is Radio134869/radio_playlist_5/a.mp3; an empty or
                                // null folder leaves the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    itemPath = folder + "/" + itemPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                // On a failed open the fetch state is cleared before posting, so a
                                // later request starts fresh.
                                infoTask = null;
                                infoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio134869TrackInfoWithoutTags(this, item1));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item1.uri});
                        }
                    }
                } else {
                    // A null item, for example after cancellation, posts the failure runnable.
                    if (handler != null) {
                        handler.post(new Radio134869TrackInfoFailure(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * React to the user tapping "Allow" or "Deny" from the permission dialog
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the ringtone types sent by requestSetAs. Codes 1 and 2 pass through
        // unchanged but 3 becomes type 4, the value getSetAsName and SetRingtoneService expect for
        // alarms.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(trackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(trackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(trackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        ringtoneType = -1;
        trackIndex = -1;
    }

    /**
     * Refreshes ads when coming back from the stopped state, but only for expandable playlists.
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

    /*
     * React to the user allowing write permission in Settings
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses. If the user granted the permission, the parked
        // request goes through requestSetAs again, which then checks storage permission; otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && trackIndex != -1) {
                    requestSetAs(ringtoneType, trackIndex);
                }
            } else {
                ringtoneType = -1;
                trackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called only when the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Group ids here match the cases in onContextItemSelected and each item's id is the row
     * position. The info entry is added only when the item exists, and the ringtone entry needs
     * telephony as well as the capability flag.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is written only while the info dialog
     * is showing, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writing infoItem keeps a pending fetch alive across rotation, and onCreate's max-age
        // choice then avoids reusing a stale playlist file.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindService with BIND_AUTO_CREATE creates the service if needed; the result arrives
        // later in serviceConnection, and bindRequested blocks a second bind until then.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent start = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(start, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, matching onStop,
        // which unregisters it and sets the field back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager
            IntentFilter listFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, listFilter);
            }
        }

        // Updates the controls at once; it does nothing unless a service reference exists and is
        // playing this activity's playlist.
        updateFromService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist
        if (playlistExpandable && !Radio134869_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Everything set up in onStart is undone here in reverse: the sync task is cancelled, the
        // service unbound, the receivers unregistered and the progress loop cut off.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Removing the callback from both views ends the one-second progress loop whichever view
        // posted it.
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views forces fresh lookups after restart; a null title view also
        // makes updateFromService rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Leaves no refresh spinner running; startProgress goes back to false as well.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color was found, so only the foreground recoloring happens.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (index < 0) {
            return;
        }

        // Play or stream the track
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * ServiceConnection implementation for the audio playback service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, then makes the activity and the service
        // agree on one playlist, and finally consumes any pending auto-play once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updateFromService();

            // A service already paused on this playlist leaves the time display steady instead of
            // blinking.
            if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Sync the playlist and audio service
            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                // When the service holds a non-empty list that matches, the activity adopts the
                // service's instance so both share the current index; a service with no list or an
                // empty one receives the activity's list instead.
                if (curPlaylist != null && curPlaylist.size() != 0) {
                    if (playlist.matches(curPlaylist)) {
                        playlist = curPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAutoPlayDefault());
                        isAutoPlayDefault();
                        PlaylistAdapter ra = (PlaylistAdapter) recycler.getAdapter();
                        if (ra != null) {
                            ra.setPlaylist(curPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAutoPlayDefault());
                }
                isAutoPlayDefault();
                // Computed after the exchange above, so it compares against whichever list the
                // service now holds.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // Stopped service: play. Paused on another playlist: play. Paused on this
                    // playlist or still playing: leave it, so a paused position is not
                    // overwritten.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag changes; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /*
     * Receive intents from the audio player service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another list's playback does not touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String summary = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // The STATE extra has to be the exact name of a PlaybackState constant; valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(summary);
                switch (state) {
                    // Preparing shows the pause button, starts the blinking time and resets the
                    // bar and text to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.start();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        updateFromService();
                        updatePlayPause(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.start();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    // The seek bar is looked up again because onStop set the field to null.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPause(false);
                        if (blinker != null && timeCurrent != null) {
                            blinker.start();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title after a stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play and pause states follow
                // the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text is updated from the broadcast position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleDisplayEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // service is stopped and the title is not the placeholder, matching the Stopped
                // handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Receive intents from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayDefault();
        }
    }

    /*
     * Manager for the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Sets the cache's current file first and then passes this activity's own cache file name
        // to mergeAndDelete.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134869_cache.dat");
            isAutoPlayDefault();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
            isAutoPlayDefault();
        }
    };

    /*
     * Sync playlist tracking with cache state
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; every field read in doInBackground goes through it.
         */
        Radio134869 activity;

        /**
         * Reconciles each playlist item's cache record with the files on disk and with playback,
         * and returns true if any record was changed so onPostExecute can redraw the list. It
         * checks for cancellation before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dateChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean auto = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service is playing this playlist does its current item count
                    // as current; otherwise AudioItem.empty() stands in, so no row is treated as
                    // current.
                    boolean hasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = activity.playlist.size(); i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String id = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        // Untracked items skip the cache checks and can only be updated through
                        // the current-track step below.
                        if (activity.cacheService.isTracked(id)) {
                            CacheItem itemState = activity.cacheService.getItem(id);
                            if (itemState.cached) {
                                // A file counts only if caching is enabled, the record names a
                                // file and that file exists; with caching off a cached record is
                                // always unflagged.
                                boolean hasCachedFile = enabled && (activity.cacheService != null) &&
                                        (itemState.fileName != null) && (itemState.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(itemState.fileName)).exists();
                                if (!hasCachedFile) {
                                    activity.cacheService.setItemFlag(id, false);
                                    dateChanged = true;
                                }
                            } else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record is flagged cached when its file exists and
                                // reset to NONE when it does not; either way the rows need
                                // redrawing.
                                boolean hasCachedFile = enabled && (activity.cacheService != null) &&
                                        (itemState.fileName != null) && (itemState.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(itemState.fileName)).exists();
                                if (hasCachedFile) {
                                    activity.cacheService.setItemFlag(id, true);
                                } else {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                                }
                                dateChanged = true;
                            }
                            CacheItem.CacheState state = itemState.state;
                            boolean itemDownloading = (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING);
                            // Entered unless auto-download is on and the item is QUEUED. There, an
                            // item still marked PLAYING or STREAMING that is not current becomes
                            // STOPPED; an eligible queued item in the other branch is handed to
                            // the download queue.
                            if (!auto || (state != CacheItem.CacheState.QUEUED)) {
                                if (itemDownloading && (!hasPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                    dateChanged = true;
                                }
                            } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.queueDownload(item.uri);
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (hasPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemState(id, newState);
                                dateChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                                dateChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service only the file checks run; the continue statements skip items
                    // whose record needs no change so they do not mark the result changed.
                    for (int i = 0, size = activity.playlist.size(); i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String id = item.uri;
                        if (activity.cacheService.isTracked(id)) {
                            CacheItem itemState = activity.cacheService.getItem(id);
                            if (itemState.cached) {
                                boolean hasCachedFile = enabled && (activity.cacheService != null) &&
                                        (itemState.fileName != null) && (itemState.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(itemState.fileName)).exists();
                                if (!hasCachedFile) {
                                    activity.cacheService.setItemFlag(id, false);
                                } else {
                                    continue;
                                }
                            } else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCachedFile = enabled && (activity.cacheService != null) &&
                                        (itemState.fileName != null) && (itemState.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(itemState.fileName)).exists();
                                if (hasCachedFile) {
                                    activity.cacheService.setItemFlag(id, true);
                                } else {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            dateChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dateChanged = (Boolean) result;
            if (!isCancelled()) {
                if (dateChanged && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /*
     * Receive notifications from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Load and expansion results come back by broadcast with the list in the manager's static
         * slot. A loaded list is adopted and saved, a missing file triggers an expansion, an
         * expanded list is adopted and the spinner stops, and an expansion error only stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String summary = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(summary)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old one; a service with no list counts as the same.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist hiddenList = Radio134869_PlaylistManager.getCurrentPlaylist();
                if (hiddenList != null) {
                    playlist = hiddenList;
                    // Loaded lists always start with repeat OFF and shuffle from
                    // currentShuffleMode, whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the adopted list straight back to the JSON file.
                    savePlaylistToFile();

                    // Update the audio service if the playlist is the same
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    updateFromService();
                    if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                    isAutoPlayDefault();
                }

            } else if ("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(summary)) {
                // No saved list to load, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(summary)) {
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist hiddenList = Radio134869_PlaylistManager.getCurrentPlaylist();
                if (hiddenList != null) {
                    playlist = hiddenList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update the audio service if the playlist is the same
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayDefault();
                }
                // The spinner stops even if the manager had no list to hand over.
                stopRefreshing();
            } else if ("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(summary)) {

            } else if ("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.broadcast.ERROR".equals(summary)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS has to be the exact name of a PlaylistStatus constant, because
                    // valueOf throws otherwise; only ERROR_EXPANDING has an effect.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Receive notifications from the set ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /************************************* UTILITIES *************************************/

    // Fixed feature flags; their results are mostly unused
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isTitleDisplayEnabled() {
        return true;
    }

    private static boolean isAutoPlayDefault() {
        return false;
    }

    /**
     * -1 means take the text color of the toolbar theme. If the theme attribute does not resolve,
     * primaryColor keeps its previous value. The secondary color is derived from the primary
     * through the theme and otherwise equals it; it then tints play, pause, stop and the title and
     * time text.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
                toolbarColor = ThemeUtils.getTextColor(context);
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(context, primaryColor);
        }

        ImageView i;

        i = (ImageView) findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the track title and time
        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        // Color the stop button
        i = (ImageView) findViewById(R.id.stop);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Puts a base playlist with this activity's folder, modes and id into the manager's static
     * slot, then asks the manager to expand it from the four resource arrays and save it. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio134869_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio134869/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The slot is filled before startService so the manager finds the base list when it
        // handles EXPAND.
        Radio134869_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134869_track_files);
        expand.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134869_track_titles);
        expand.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134869_track_descriptions);
        expand.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134869_track_types);
        expand.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134869_playlist.json");
        expand.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // Shows progress at once, or defers it until the refresh menu item exists.
        startRefreshing();
    }

    /**
     * Builds the share phrase for an item. Title Song with artist A, no album and year 1999 gives
     * Song (A, 1999); remote items add a space and the uri; an item with no title uses its uri, or
     * nothing. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String detail = "";
        if (item != null) {
            String summary;
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                summary = title;
                if (item.isRemote()) {
                    if (summary.length() > 0) {
                        summary += " ";
                    }
                    summary += item.uri;
                }
            } else { // Null/empty title
                String url = item.uri;
                summary = "";
                if (url != null && url.length() > 0) {
                    summary = item.uri;
                }
            }
            detail = summary;
        }
        return getString(R.string.listening_to, detail);
    }

    /**
     * Private preferences file that stores the repeat and shuffle modes chosen in this activity.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Yields SEQUENTIAL, the value the local starts with.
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
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null URL is never new, so it cannot start a metadata fetch.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Uses matches rather than identity, so a separately built copy of the same playlist still
     * counts.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below Android M the write-settings permission is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, and afterwards only
     * swaps its playlist. Then it restores the saved scroll position and, if the service is bound,
     * consumes a pending auto-play exactly as onServiceConnected does.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134869);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Reads the activity-private preferences written by saveListState; with nothing saved it
     * scrolls to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Parks the request and then ensures storage write permission. If granted, it maps type 3 to
     * 4, starts setAs and clears the request at once. Otherwise it asks for the permission,
     * through an explanation dialog when the system advises one, and onRequestPermissionsResult
     * finishes.
     */
    private void requestSetAs(int t, int i) {
        // Save the current values for later
        ringtoneType = t;
        trackIndex = i;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Request an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String explanation = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                ringtoneType = -1;
                                trackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type doubles as the request code
                                ActivityCompat.requestPermissions(Radio134869.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        ringtoneType);
                                break;
                            default:
                                ringtoneType = -1;
                                trackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        trackIndex = -1;
                    }
                };
                // The same listener serves both buttons; which tells them apart, and cancel or
                // back clears the parked request.
                showPermissionDialog(explanation, okClickListener, cancelClickListener);

            } else {
                // No explanation needed, so the permission is requested directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        t);
            }
        } else {
            switch (t) {
                case 1:
                    setAs(i, 1);
                    break;
                case 2:
                    setAs(i, 2);
                    break;
                case 3:
                    setAs(i, 4);
                    break;
                default:
                    break;
            }
            ringtoneType = -1;
            trackIndex = -1;
        }
    }

    /**
     * Parks the request and explains why the system settings screen is needed; OK opens it and
     * onActivityResult resumes with request code 50.
     */
    private void requestWriteSettings(final int t, final int i) {
        ringtoneType = t;
        trackIndex = i;

        String explanation = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        ringtoneType = -1;
                        trackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the settings screen to this app's write-settings
                        // switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        ringtoneType = -1;
                        trackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ringtoneType = -1;
                trackIndex = -1;
            }
        };
        showPermissionDialog(explanation, okClickListener, cancelClickListener);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index. commit writes synchronously so the values
     * exist before a quick recreate reads them.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Hands the current list to the manager through its static slot and then asks it to write the
     * JSON file.
     */
    private void savePlaylistToFile() {
        Intent save = new Intent("com.mivorio.dev516441.app520548.Radio134869.PlaylistManager.action.SAVE",
                null, this, Radio134869_PlaylistManager.class);
        save.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134869_playlist.json");
        Radio134869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Passes a new playlist to the service while keeping the track the service is on. If the
     * service's list is not the activity's current field but matches the new one, the current
     * index is carried over; a service list matching neither is left in place and the method
     * returns without any change.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.equals((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // The service list's own index is kept when it still points at the playing
                    // item; otherwise the playing item is searched for in the new list by item and
                    // then by uri, with -1 if nothing is playing.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found is not applied, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no list, holds the activity's current list or holds one
            // matching the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks in order: external storage is mounted, the position is valid, the item is not a live
     * stream and, for ringtones (type 1), the device has telephony. Each failure shows a toast;
     * success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAs(int i, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                item = playlist.getItem(i);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && (ringtoneType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setterService = new Intent(this, SetRingtoneService.class);
                setterService.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                setterService.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setterService.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setterService);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are accepted; any other type, including 3, throws IllegalArgumentException.
     */
    private String getSetAsName(int t) {
        int nid;
        switch (t) {
            case 1:
                nid = R.string.ringtone;
                break;
            case 2:
                nid = R.string.notification_sound;
                break;
            case 4:
                nid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(t));
        }
        return getString(nid);
    }

    /**
     * Applies the mode to the service and to the local playlist and persists its name. A null or
     * empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String playerMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (playerMessage != null && playerMessage.length() > 0) {
            showToast(playerMessage);
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, which may be the same object
     * after onServiceConnected, then persists its name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String playerMessage) {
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
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (playerMessage != null && playerMessage.length() > 0) {
            showToast(playerMessage);
        }
    }

    /**
     * Looks up the time view lazily, so calls before inflation or after onStop are harmless.
     */
    private void setTimeText(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * The local cursor moves even when the service is unbound; the adapter must already hold the
     * item at this position, or nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null || audioService == null) {
            return;
        }

        // Send a PLAY intent to the service
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playAction.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
        startService(playAction);

        // Clearing the cached title view makes updateFromService write the new now-playing text.
        trackTitleView = null;

        // An unbound service is bound with the same intent so onServiceConnected syncs the list; a
        // bound one refreshes the controls at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playAction, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateFromService();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state still carries the
     * title.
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
     * Without the menu item the progress is only remembered through startProgress and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean defer = refreshItem == null;
        if (!defer) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgress = defer;
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Callbacks may arrive off the main thread, so the fetch state is cleared here and all dialog
     * work is posted to the handler. Empty metadata shows just the item title; otherwise the song
     * title is appended after a blank line and the status lines fill trackShoutcast.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description;
                    // The check is by identity with TrackMetadata.empty(), so only that shared
                    // instance or null counts as empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        description = "";
                    } else {
                        String cr = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + cr + cr + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A nonzero status shows as online and zero as offline, followed by the
                        // listener counts and bitrate on separate lines.
                        description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += cr + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        description += cr + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        description += cr + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        description += cr + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackShoutcast = description;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new info display always starts scrolled to the top.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String url = item.uri;
                    isNewHtml(url);
                }
            });
        }
    }

    private void showPermissionDialog(String explanation,
                                      DialogInterface.OnClickListener okClickListener,
                                      DialogInterface.OnCancelListener cancelClickListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelClickListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are dropped; otherwise the single toast is given the new text and
     * shown again.
     */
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

    /**
     * Does nothing unless the service is playing this playlist. With a track it writes the title
     * only when no title view is cached, sets the time text and restarts the one-second loop.
     * removeCallbacks comes first so two loops never run at once.
     */
    private void updateFromService() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeStr;
                if (position != -1) {
                    timeStr = TimeFormatter.format(position);
                } else {
                    timeStr = "0:00";
                }
                setTimeText(timeStr);

                if (audioService.isPlaying() && timeCurrent != null) {
                    // Start updating the progress bar and time fields every second
                    timeCurrent.removeCallbacks(progressUpdater);
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    private void updatePlayPause(boolean playing) {

        // Toggle the play and pause buttons
        int enabled = (playing && isPlayingPlaylist()) ? 1 : 0;

        // Pause is shown only while playing this activity's playlist; in every other case play is
        // shown, so the two buttons are never visible together.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled == 1) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled == 1) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
