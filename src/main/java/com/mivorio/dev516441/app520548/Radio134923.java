/*
 * Shows a playlist of stations and tracks in a RecyclerView and drives playback through a bound
 * AudioService, with an optional AudioCacheService tracking downloaded files. onCreate either asks
 * the Radio134923_PlaylistManager service to load the stored list or builds one in place from
 * resource arrays. The manager replies through local broadcasts, which PlaylistManagerReceiver
 * turns into a new playlist that it hands to the player and saves. onStart binds the player and
 * registers three receivers, and onStop undoes each of those steps, so the two must stay paired.
 * Per-track actions come from a context menu whose group id selects the action, from track info
 * dialogs fed by background tasks, and from setting a system sound after a permission round trip.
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
 * Acts as its own click listener for the transport buttons and as PlaylistAdapter's track click
 * and context menu listener, so the adapter calls back into onTrackClick and
 * onCreateTrackContextMenu below.
 */
public class Radio134923 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate. Every receiver registration in onStart and every removal in onStop
     * goes through it, so these receivers only see broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and clears the field, so a repeated
     * onStart does not register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a pass that is still running does not redraw the list
     * after the activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Both are set up in onCreate. layoutManager is also read to save the first visible row and to
     * scroll back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared by all instances. isParentReachable passes it this activity and the string
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * serviceStarted marks a bind request as already sent, so onStart does not bind a second time
     * before onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceStarted = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * The list this screen shows. It is replaced wholesale when the playlist manager reports a
     * load or an expansion, and it is compared with the service's list through matches() to decide
     * whether the player is playing this screen's tracks.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Taken from the binder on connect. Most methods treat null as "not connected" and skip any
     * service work.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private static boolean enabled = true;
    /**
     * The same file name goes with load, save and expand requests, so all three work on one stored
     * list.
     */
    private static final String playlistFilePath = "Radio134923_playlist.json";
    /**
     * Keys in the activity's own preferences, all written together in saveListPosition. Only the
     * list index is read back, by restoreListPosition.
     */
    private static final String prefListIndex = "listIndex";
    private static final String prefPlayerState = "playerState";
    private static final String prefCurrentTrack = "currentTrack";
    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read in onCreate. The
     * string values are the storage keys, so changing a value loses any state saved under the old
     * one.
     */
    private static final String savePrefShowingTrackInfo = "ShowingTrackInfo";
    private static final String savePrefLastFailedHtml = "LastBad7Html";
    private static final String savePrefGettingTrackInfo = "GettingTrackInfo";
    private static final String savePrefTrackInfoTitle = "TrackInfoTitle";
    private static final String savePrefTrackInfoAlbum = "TrackInfoAlbum";
    private static final String savePrefTrackInfoArtist = "TrackInfoArtist";
    private static final String savePrefTrackInfoYear = "TrackInfoYear";
    private static final String savePrefTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String savePrefTrackInfoDescription = "TrackInfoDescription";
    private static final String savePrefTrackInfoScrollY = "TrackInfoScrollY";
    private static final String savePrefProgressPending = "StartProgressWhenActionReady";
    private static final String savePrefRefreshNeeded = "NeedRefreshAction";
    private static final String savePrefPlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String savePrefStatusText = "StatusText";
    /**
     * Track whose info is being fetched. It is set before showDialog(3), kept across recreation
     * through the Bundle, and cleared once a result is posted or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or tag task for pendingItem, kept so that cancelling the progress
     * dialog and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI before its metadata is fetched. When the two are equal,
     * the fetch is skipped and an empty result is shown. Declared volatile, so a write made on one
     * thread is seen by the UI thread.
     */
    volatile String lastFailedHtml;
    /**
     * Inflated content of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts for dialog 2, filled by setTrackInfo and saved in the Bundle so that a recreated
     * activity can show the same content. A null or empty field hides its heading, its divider
     * line and its text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description's scroll view. It is saved on recreation, restored by a
     * posted scrollTo, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open. Its OK button and its cancel listener clear it, and
     * onPrepareDialog only fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides between a service load and an in-place build in onCreate, and whether onStop saves
     * the list.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle, saved in the Bundle. The Stopped handling compares it
     * with the no-track string before blanking the title.
     */
    private String statusText;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * refreshTrackList or onServiceConnected first has both a playlist and a service may start
     * track 0, and then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state, and cleared in onPause.
     */
    private boolean configChanging;
    private CacheConnectionTask deferredLoader;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * Records a spinner start that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item exists, and the flag is kept in the
     * Bundle.
     */
    private boolean progressPending;
    /**
     * True when the menu should keep its refresh item; otherwise onCreateOptionsMenu removes the
     * item.
     */
    private boolean refreshNeeded;
    /**
     * Refresh item whose action view is expanded to act as a progress spinner. It is null when the
     * menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so each call changes the text of the same toast and shows it
     * again.
     */
    private Toast toast = null;
    /**
     * Starting colours, kept until applyToolbarColors derives them from the toolbar theme or from
     * a given colour.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start off; share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean shareInActionBar = true;
    /**
     * -1 means not yet known. onCreate then fills it from AppInfo, and it is passed in when the
     * app name is built for shared text.
     */
    int accentColor = -1;
    /**
     * Flipped on each blinker tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread. It is
     * used to move dialog changes out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by the
     * first refreshTrackList or service connection that is able to play it, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns "radio_event" by lowercasing the activity type word and adding a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shared preferences file named after AudioActivity. setPlayOrder and setRepeatMode store the
     * user's choices there under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode given to each playlist this class builds or reloads. The local starts as
     * SEQUENTIAL, and the fallback chain below only runs when it is null.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 if none is stored. It needs the
     * layoutManager created in onCreate.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(prefListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index. It is called from onPause and before a manual refresh replaces the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when the list is empty or a single row
            // is taller than the screen, so 0 is stored instead.
            if (firstIndex == -1)
                firstIndex = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(prefListIndex, firstIndex);

                    if (playlist != null) {
                        editor.putString(prefPlayerState, playlist.playbackState.name());

                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt(prefCurrentTrack, currentTrackIndex);
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * On API 23 and later, writing system settings needs a grant the user gives in system
     * settings, which is checked with Settings.System.canWrite. Older versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                canWrite = false;
        }

        return canWrite;
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. When no
     * TelephonyManager is available, it also assumes a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * True only for the MEDIA_MOUNTED state. A read-only mount reports a different state and
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }

        return mExternalStorageAvailable;
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists, it only
     * records progressPending so that onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and clears progressPending in every case so that a
     * later menu build does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only when the service is playing
     * this screen's playlist. Playback started from another screen leaves these controls
     * untouched.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // The title is written only while the cached view is null, which is the case
                    // after playTrackAt or onStop has cleared it. A new track therefore gets its
                    // text, and repeated calls do not overwrite a status message.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // getPosition returns -1 when there is no position yet; 0:00 is shown instead.
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        String text = TimeFormatter.format(ms);
                        setCurrentTime(text);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing before posting keeps a single ticker queued, so repeated calls
                        // do not stack extra one-second refreshes.
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Binds AudioService once and registers the three local receivers; onStop reverses each step.
     * updateNowPlaying runs last so the controls match a service that is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked because binding is asynchronous: serviceStarted blocks a second
        // bind while onServiceConnected is still pending.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // player type extra travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // CATEGORY_DEFAULT is added to each filter so that intents carrying that category still
        // match. Intents without categories match in any case.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Shows pause and hides play only when the service is playing this screen's playlist; in every
     * other case play is visible. The buttons are looked up lazily because they come from the
     * controls inflated into a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show_pause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev516441.app520548.R.id.play);
        }
        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev516441.app520548.R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a result exists and differs from the last failure string. A null result counts as
     * not different.
     */
    private boolean differsFromLastFailure(String result) {
        return result != null && !result.equals(lastFailedHtml);
    }

    /**
     * Called by the task listeners with a fetch result. It clears the pending state at once, then
     * posts to the main thread a swap from the progress dialog (3) to the info dialog (2).
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog drops the managed progress dialog, so the next showDialog(3)
                    // builds a new one through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    // Each new result starts its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailure(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts. A non-empty result adds the stream's song under the item title and
     * builds a status block of lines for online state, current and unique listeners, peak, maximum
     * and bitrate. Otherwise only the item title is used and the block is empty. Artist, album and
     * year are blanked in both cases, so their rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcast;
        if (result != null && result != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: item title "Station A" and song "Song B" give "Station A", two line
            // separators, then "Song B". An empty song title leaves only "Station A".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
            // A status of 0 selects the offline text; any other value selects the online text.
            shoutcast = getString(result.status != 0 ? com.mivorio.dev516441.app520548.R.string.metadata_status_online : com.mivorio.dev516441.app520548.R.string.metadata_status_offline) + lineSep +
                    getString(com.mivorio.dev516441.app520548.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                    getString(com.mivorio.dev516441.app520548.R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                    getString(com.mivorio.dev516441.app520548.R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                    getString(com.mivorio.dev516441.app520548.R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Needs a connected cache service and a non-empty name. The full path comes from the service
     * and is then checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the managed dialogs: id 2 is the track info dialog inflated from audio_track_info, id
     * 3 is the indeterminate progress dialog shown while info loads, and any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog result;

        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev516441.app520548.R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev516441.app520548.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // no late result opens dialog 2. With no task pending, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Runs on every showDialog, so content is set here rather than in onCreateDialog. For dialog 2
     * it copies the stored fields into the view; for dialog 3 it starts the fetch whose result
     * later replaces the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Every field below follows one rule: a non-empty value shows its heading, divider
                // line and text, while null or empty hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    String field;
                    TextView textView;
                    View hdrView, lineView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        field = trackInfoTitle;
                        // A missing title falls back to the no-title string, so the title row
                        // shows a placeholder rather than a blank.
                        if (field == null || field.length() == 0)
                            field = getString(com.mivorio.dev516441.app520548.R.string.track_has_no_title);
                        textView.setText(field);
                    }
                    field = trackInfoArtist;
                    hdrView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (field != null && field.length() > 0) {
                        if (hdrView != null) hdrView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(field);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (hdrView != null) hdrView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    field = trackInfoAlbum;
                    hdrView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (field != null && field.length() > 0) {
                        if (hdrView != null) hdrView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(field);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (hdrView != null) hdrView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    field = trackInfoYear;
                    hdrView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (field != null && field.length() > 0) {
                        if (hdrView != null) hdrView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(field);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (hdrView != null) hdrView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    field = trackInfoShoutcast;
                    hdrView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (field != null && field.length() > 0) {
                        if (hdrView != null) hdrView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(field);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (hdrView != null) hdrView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    field = trackInfoDescription;
                    hdrView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (field != null && field.length() > 0) {
                        if (hdrView != null) hdrView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(field);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has laid out the new
                            // text; the restored offset then applies to the final height.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (hdrView != null) hdrView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // The item is read once into a final local. If it is null there is nothing to
                // fetch, and a failure runnable is posted instead.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get server metadata by URI. Other items get file tags: bundled
                    // assets through an asset file descriptor, everything else through its URI.
                    if (item.type.isLiveStream()) {
                        // When the URI equals lastFailedHtml, no fetch starts and an empty result
                        // is shown straight away.
                        if (differsFromLastFailure(item.uri)) {
                            pendingItem = item;
                            Radio134923MetadataListener taskListener = new Radio134923MetadataListener(this, item);
                            MetadataTask task = new MetadataTask(taskListener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio134923TrackInfoListener taskListener = new Radio134923TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(taskListener);
                            pendingTask = task;
                            try {
                                final String baseName = item.uri;
                                // Asset paths join the playlist folder and the item URI. For
                                // example, folder "Radio134923/radio_playlist_34" and URI "a.mp3"
                                // give "Radio134923/radio_playlist_34/a.mp3". A null or empty
                                // folder uses the URI alone.
                                final String folder = playlist != null ? playlist.folder : null;
                                String fileName;
                                if (folder == null || "".equals(folder))
                                    fileName = baseName;
                                else
                                    fileName = folder + "/" + baseName;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed. The pending state is then cleared and a runnable for
                                // this item is posted instead of the task.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio134923TrackInfoWithoutTags(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(taskListener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Radio134923TrackInfoFailure(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the current one
     * and is handed to the service, a failed load triggers an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean updatePlayer = true;
                // Decided before the swap: the service follows the new list only when it exists
                // and either has no list or plays one matching the old playlist. With no service,
                // updatePlayer is false.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updatePlayer = false;

                // Each new list gets repeat OFF and the shuffle mode from getPlayOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist latestPlaylist = Radio134923_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    // Keep the playlist mode and repeat mode, and reapply them after the load completes.
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters here. The service's current track is located in the new list
                    // before the adapter shows the list and before the list is saved.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Only the load path saves here; the expand request in expandPlaylist already
                    // carries SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service that plays this list restarts the blinking time display.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so one is built from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updatePlayer = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updatePlayer = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist latestPlaylist = Radio134923_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    // Keep the playlist mode and repeat mode, and reapply them after the expansion completes.
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not the manager had a current playlist, so the spinner stops
                // after every expansion reply.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.broadcast.ERROR".equals(action)) {
                String valueStr = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (valueStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown name. Only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(valueStr);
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
     * Moves the service onto latestPlaylist while keeping its track. If the service's list is a
     * different object that does not match, the method returns and the service keeps its list. If
     * it matches, the service's index is reused; when that index no longer points at the playing
     * item, the item is looked up in the new list, first by identity and then by URI. The service
     * state is copied and the new list is handed over. With no service list at all, the list is
     * simply handed over.
     */
    private void syncServicePlaylist(Playlist latestPlaylist) {
        if (audioService != null && latestPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.equals((Object) playlist)) {
                    if (!svcPlaylist.matches(latestPlaylist)) {
                        return;
                    }
                    // Choose a track to start or resume from.
                    int index = svcPlaylist.getCurrentIndex();
                    // Example: the service is at index 4 but its item 4 is not the playing item.
                    // The playing item is then found in the new list, say at 2, or -1 is used if
                    // it is absent. With no playing item, the index is -1.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = latestPlaylist.indexOf(currentTrack);
                            if (index == -1)
                                index = latestPlaylist.indexOfUri(currentTrack.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (latestPlaylist.isValidIndex(index))
                        latestPlaylist.setCurrentIndex(index);
                }
                // Copying the service state lets saveListPosition store the real playback state
                // with the list.
                latestPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(latestPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, then
     * restores the scroll row and handles one pending auto-play. Auto-play starts only when the
     * service is stopped, or is paused on a different list, so playback already running on this
     * list is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134923));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean svcPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !svcPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Both markers are cleared even when nothing was played, so each auto-play request
                // is tried at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean svcPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !svcPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes a newly built playlist, with folder, source, modes and id set, as the manager's
     * current one, then asks the manager to expand it from the four resource arrays and save the
     * result. The reply arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134923_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134923/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id; it is also sent as PLAYLIST_ID with the download
        // auto-play intent.
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Radio134923_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134923_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134923_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134923_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134923_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", playlistFilePath);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Publishes this screen's playlist to the manager and then starts the SAVE request for
     * playlistFilePath.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.action.SAVE", null, this, Radio134923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", playlistFilePath);
        Radio134923_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Bind callback. It stores the service, refreshes the controls, then reconciles the lists. A
     * service with no list, or an empty one, gets this playlist without auto-start; a service with
     * a matching list makes this screen adopt the service's list object, so both share one index.
     * Finally one pending auto-play runs under the same rule as in refreshTrackList.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If get() returns null, audioService
            // stays null and the remaining steps skip all service work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(svcPlaylist)) {
                    // Adopting the service's object means index changes made by the player are
                    // seen by this screen and its adapter without copying.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // We have a playlist, so update the UI.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // Compared after the adoption above, so a list that was just adopted counts as the
                // same list.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process is lost, not on unbindService. audioService keeps
            // its last value.
            serviceBound = false;
        }
    };

    /**
     * Marks the row as current, gives the whole playlist to the service and starts it with the
     * play action and TRACK_INDEX. The row must exist in the adapter and a service reference must
     * be present, otherwise nothing is sent. When not bound, the same intent is used to bind so
     * that onServiceConnected updates the UI; when bound, the controls are refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
            track = adapter.getItem(position);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Set up an intent so that the service knows what to do.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updateNowPlaying write the new track's
                // text, because it only sets the title while that view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * On connect, points the cache service at the shared cache file and merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134923_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The deferred loader is dropped together with the connection.
            deferredLoader = null;
        }
    };

    /**
     * Each tick flips the time view's visibility, so while the Blinker runs the paused time
     * flashes. Code that stops it also sets the view back to VISIBLE, because the flashing can
     * stop while the view is hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background pass that makes each tracked track's cache record agree with the files on disk
     * and with the player. A cached flag whose file is gone is cleared, a downloaded record gets
     * the flag or falls back to NONE, queued downloads are sent again, and stale PLAYING or
     * STREAMING marks become STOPPED. It returns true when a record changed, so onPostExecute
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // With the cache disabled every file counts as missing, so all cached flags are
                // cleared.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {

                    boolean play = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, rows are compared against the empty
                    // item, so none of them is treated as the current track.
                    AudioItem currentTrack = play ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();

                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String streamName = item.uri;
                            boolean playCurrent = item.isSameAs(currentTrack);
                            if (audioCacheService.isTracked(streamName)) {
                                CacheItem cacheItem = audioCacheService.getItem(streamName);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setItemFlag(streamName, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        audioCacheService.setItemFlag(streamName, true);
                                    else {
                                        audioCacheService.setItemState(streamName, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are sent again only when auto-download is on and
                                // the item is downloadable and not live. Requeueing does not set
                                // result, as the record itself is not changed here.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                // Stop cached items that are marked as playing but are not the current track.
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!play || !playCurrent)) {
                                    audioCacheService.setItemState(streamName, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's record mirrors the player: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                            // and any other state skips the record through continue.
                            if (play && playCurrent) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setItemState(streamName, state);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only file consistency is checked; play states are left as
                    // they are.
                    final int trackCount = playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String streamName = item.uri;
                            if (audioCacheService.isTracked(streamName)) {
                                CacheItem cacheItem = audioCacheService.getItem(streamName);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(streamName, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        audioCacheService.setItemFlag(streamName, true);
                                    else {
                                        audioCacheService.setItemState(streamName, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled pass does not redraw; onStop cancels the task, so a late result does not
            // touch the list.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter resultAdapter = recyclerView.getAdapter();
                    if (resultAdapter != null)
                        resultAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates, but ignores all of them while the service is not
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // any sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar is looked up again here because onStop clears the
                            // cached reference.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev516441.app520548.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so that the row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no-track text. A non-empty title that arrives while the
                // player is stopped is blanked, unless the current status is already the no-track
                // text.
                if (title == null || title.length() == 0) {
                    title = getString(com.mivorio.dev516441.app520548.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev516441.app520548.R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True when the service's list matches this screen's list. Broadcast handling, the pause
     * button and prev/next all rely on this test.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the view is not found, so the text is still saved in the
     * Bundle and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.mivorio.dev516441.app520548.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and stays cached after onStop; the title view, by contrast, is
     * cleared there.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev516441.app520548.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Polls the service position once a second while it plays. It reposts itself on the seek bar
     * if one exists, otherwise on the time view, and stops rescheduling once the service is not
     * playing. onStop removes it from both views.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        String text = TimeFormatter.format(ms);
                        setCurrentTime(text);
                    } else {
                        // -1 is written to the seek bar as it is, while the text shows 0:00.
                        seekBar.setProgress(ms);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        String text = TimeFormatter.format(ms);
                        setCurrentTime(text);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three supported types.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(labelId);
    }

    /**
     * Sends the item to SetRingtoneService after checks in this order: storage mounted, playlist
     * present, valid row, not a live stream, and for ringtones a phone radio. Each failed check
     * shows its own toast. The service reports back through broadcasts that SetRingtoneReceiver
     * receives.
     */
    private void setSystemSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index, such as the -1 stored when no request is pending, gives null
                // and the could-not-get-item toast.
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio134923.this, getString(com.mivorio.dev516441.app520548.R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio134923.this, getString(com.mivorio.dev516441.app520548.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Second step of the system sound flow, run once writing settings is allowed. Without storage
     * write permission it requests that permission, using the sound type as the request code so
     * that onRequestPermissionsResult knows which sound to set. With the permission it sets the
     * sound at once and clears the pending pair.
     */
    private void applyRingtoneWithPermission(int soundType, int itemIndex) {
        pendingPermissionType = soundType;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale should be shown, the request waits for OK; Cancel or dismissing
                // the dialog clears the pending pair.
                showChoiceDialog(getString(com.mivorio.dev516441.app520548.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio134923.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            switch (soundType) {
                case RQ_SET_RINGTONE_PERMISSION:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RQ_SET_NOTIFICATION_PERMISSION:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RQ_SET_ALARM_PERMISSION:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Writing system settings is granted in a system settings screen, not through a runtime
     * dialog, so this opens that screen for this package. onActivityResult checks again with
     * REQUEST_CHANGE_SETTINGS and continues with the saved type and row.
     */
    private void requestWriteSettingsPermission(int soundType, final int itemIndex) {

        pendingPermissionType = soundType;
        pendingItemIndex = itemIndex;

        showChoiceDialog(getString(com.mivorio.dev516441.app520548.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Applies the shuffle mode to both the local list and the service's list, which may be
     * separate objects. It then stores the mode's name under PLAYLIST_MODE and toasts only a
     * non-empty message.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat reaches the service through setRepeatMode rather than through its list, then the
     * local list, and is stored under REPEAT_MODE. Menu calls pass a null message, so they show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE against anything else.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Creates the shared toast on first use, then updates and shows it again. Null or empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Transport buttons. Play gives this playlist to the service and resumes at its current index.
     * Prev and next go through the service only when it plays this list; otherwise they just move
     * the local index and redraw. Shuffle toggles between the two modes, and repeat cycles from
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // handled stays false only when there is neither a matching service nor a
                // playlist, which leads to the no-playlist toast.
                boolean handled = false;
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    handled = true;
                }

                if (!handled) {
                    Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean handled = false;
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    handled = true;
                }

                if (!handled) {
                    Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // With no playlist, the current mode comes from getPlayOrder, so the first tap
                // turns shuffle on.
                Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getPlayOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev516441.app520548.R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev516441.app520548.R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev516441.app520548.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev516441.app520548.R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev516441.app520548.R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour: the controls background keeps its colour, and only the text
        // colours are recomputed.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(accentColor);
    }

    /**
     * Takes the text colour from the given value or, for -1, from the toolbar theme's text colour.
     * The tint starts as that colour and becomes the theme's secondary colour when a theme is
     * resolved. Play, pause and stop icons and the title and time texts get the text colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // No color given, so take it from the toolbar theme.
            int primaryThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (primaryThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryThemeResId));
            }
        }
        else {
            textColor = color;
        }

        tintColor = textColor;
        int primaryThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (primaryThemeResId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, primaryThemeResId), textColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * pendingItemIndex and pendingPermissionType carry the chosen row and sound across the
     * permission dialogs and the settings screen; -1 means nothing is pending. The three RQ values
     * are also the runtime permission request codes, and REQUEST_CHANGE_SETTINGS is the activity
     * result code.
     */
    private int pendingItemIndex = -1;
    private static final int RQ_SET_RINGTONE_PERMISSION = 1;
    private static final int RQ_SET_NOTIFICATION_PERMISSION = 2;
    private static final int RQ_SET_ALARM_PERMISSION = 3;
    private int pendingPermissionType = -1;
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * The item id carries the row position and the group id the action, as set in
     * onCreateTrackContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info. Groups 11 to
     * 19 handle download with auto-play, download, cancel, play, pause, stop, progress reset and
     * delete. A handled group returns true; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId())
            {
                case 1:
                    // Sound groups check whether settings can be written first. If not, the
                    // settings screen is opened and the flow continues in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(RQ_SET_RINGTONE_PERMISSION, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RQ_SET_RINGTONE_PERMISSION, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(RQ_SET_NOTIFICATION_PERMISSION, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RQ_SET_NOTIFICATION_PERMISSION, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(RQ_SET_ALARM_PERMISSION, itemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RQ_SET_ALARM_PERMISSION, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                String nowPlaying = buildNowPlayingText(track);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // onPrepareDialog reads pendingItem, so it must be set before
                            // showDialog(3) starts the fetch.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Builds a play intent for this row and a load intent for the saved
                            // playlist. Both are wrapped as PendingIntents with separate request
                            // codes so they stay distinct, and autoStart is given to the cache
                            // service as the download's auto-play action.
                            final int requestCode = RequestCodes.next();
                            Playlist audioPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (audioPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134923_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio134923_PlaylistManager.createLoadIntent(this, playlistFilePath);
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoStart = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoStart != null) {
                                // When the cache service is connected it is called directly;
                                // otherwise the same request is sent as a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, autoStart);
                                }
                                else {
                                    Intent intent;
                                    intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", autoStart);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.queueDownload(track.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        // Pause and stop act only when the service plays this list and the row is
                        // its current track.
                        if (playlist.matches(svcPlaylist) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (playlist.matches(svcPlaylist) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist svcPlaylist = audioService.getPlaylist();
                        // For the current track the player position is reset together with the
                        // stored progress. For other rows only the stored progress is reset, which
                        // needs the cache service. The list redraws only when something changed.
                        if (playlist.matches(svcPlaylist) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // Without a connected cache service, the delete is sent as a DELETE
                            // intent instead.
                            if (audioCacheService == null) {
                                Intent service = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                startService(service);
                            } else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the per-row menu. Group ids must match the cases in onContextItemSelected, and the
     * item id carries the row. The info entry appears only for a real item, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.mivorio.dev516441.app520548.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.mivorio.dev516441.app520548.R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, com.mivorio.dev516441.app520548.R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, com.mivorio.dev516441.app520548.R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, com.mivorio.dev516441.app520548.R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, com.mivorio.dev516441.app520548.R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text from the title, then artist, album and year in parentheses joined by
     * commas, then the URI for remote items. With no title the URI is used alone. Example: title
     * "Song", artist "A" and year "1999" on a remote item with URI U give "Song (A, 1999) U",
     * which is then wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String baseName = item.title;
            if (baseName != null && baseName.length() > 0) {
                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;
                boolean haveA  = artist != null && artist.length() > 0;
                boolean haveB  = album  != null && album.length()  > 0;
                boolean haveY  = year   != null && year.length()   > 0;
                title = baseName;
                if (haveA || haveB || haveY) {
                    title += " (";

                    if (haveA) {
                        title += artist;
                        if (haveB) {
                            title += ", " + album;
                        }
                        if (haveY) {
                            title += ", " + year;
                        }
                    } else if (haveB) {
                        title += album;
                        if (haveY) {
                            title += ", " + year;
                        }
                    } else if (haveY) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            } else {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        title = getString(R.string.listening_to, title);
        return title;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handled items set result to true. The shuffle items leave it false, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio134923.this, com.mivorio.dev516441.app520548.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, plus the URI for remote
                // items, then the local current item, then the app name.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.mivorio.dev516441.app520548.R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (title.length() > 0)
                                title += " ";
                            title += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    title = buildNowPlayingText(item2);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                result = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(shuffleMode, null);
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
            case R.id.refresh:
                // Saves the scroll row before the expansion replaces the list, so refreshTrackList
                // can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls into the ViewStub, wires the buttons and the list, and restores the
     * saved dialog and status state. It then obtains a playlist: through the manager when the list
     * is expandable and the manager is idle, or by building it straight from resources when no
     * expansion is needed.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev516441.app520548.R.string.Radio134923_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            viewStub.setInflatedId(-1);
            View result = viewStub.inflate();
            if (result == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev516441.app520548.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev516441.app520548.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(com.mivorio.dev516441.app520548.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView =  (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo;
        // These keys mirror onSaveInstanceState. A saved pendingItem means a fetch was under way,
        // and it also disables the one-day limit below.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean(savePrefShowingTrackInfo);
            showingTrackInfo = gettingTrackInfo;
            lastFailedHtml = bundle.getString(savePrefLastFailedHtml);

            pendingItem = (AudioItem) bundle.getParcelable(savePrefGettingTrackInfo);
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString(savePrefTrackInfoTitle);
            trackInfoAlbum = bundle.getString(savePrefTrackInfoAlbum);
            trackInfoArtist = bundle.getString(savePrefTrackInfoArtist);
            trackInfoYear = bundle.getString(savePrefTrackInfoYear);
            trackInfoShoutcast = bundle.getString(savePrefTrackInfoShoutcast);
            trackInfoDescription = bundle.getString(savePrefTrackInfoDescription);
            trackInfoScrollY = bundle.getInt(savePrefTrackInfoScrollY, 0);

            statusText = bundle.getString(savePrefStatusText);
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = bundle.getBoolean(savePrefProgressPending);
            refreshNeeded = bundle.getBoolean(savePrefRefreshNeeded);
            playlistExpandable = bundle.getBoolean(savePrefPlaylistIsExpandable);
        } else {
            gettingTrackInfo = false;
        }

        boolean autoStart = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoStart = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 auto-plays only on a fresh launch, not on recreation and not when opened from
        // the notification.
        autoPlayPending = bundle == null && !autoStart;
        // While the manager is already loading, no new request is sent; only the refresh state and
        // the spinner are restored.
        if (!Radio134923_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134923_track_types, R.array.Radio134923_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload a playlist older than one day, unless track info is being restored.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                intent = new Intent("com.mivorio.dev516441.app520548.Radio134923.PlaylistManager.action.LOAD", null, this, Radio134923_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", playlistFilePath);
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                // A list that needs no expansion is built directly from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134923/radio_playlist_34";
                expander = expander.fromResources(
                        this,
                        R.array.Radio134923_track_files,
                        R.array.Radio134923_track_titles,
                        R.array.Radio134923_track_descriptions,
                        R.array.Radio134923_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134923_track_types, R.array.Radio134923_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio134923_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColors derive the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The refresh item is kept only when refreshNeeded is set, and a spinner requested before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The request code is the sound type chosen in applyRingtoneWithPermission. On grant, the
     * saved row gets that sound. Pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RQ_SET_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RQ_SET_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(pendingItemIndex,  RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RQ_SET_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(pendingItemIndex,  RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returning from the settings screen: if writing settings is now allowed, the flow continues
     * with the storage permission for the saved choice; otherwise the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_SETTINGS:
                boolean permissionGranted = true;
                permissionGranted = canWriteSettings();
                if (permissionGranted) {

                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        applyRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the scroll row and the playback index each time the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache pass, unbinds, unregisters the receivers and stops the ticker. The cached title
     * and seek bar views are dropped so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio134923_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Clearing serviceStarted lets the next onStart bind again.
            serviceStarted = false;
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
            currentTimeView.removeCallbacks(progressTicker);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch so its result does not reach a destroyed activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Saves the pending item, the last failure, the dialog texts and scroll, the spinner and
     * refresh flags, and the status text; onCreate reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
            bundle.putParcelable(savePrefGettingTrackInfo, pendingItem);
        bundle.putString(savePrefLastFailedHtml, lastFailedHtml);

        bundle.putBoolean(savePrefShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows. Otherwise no
        // scroll key is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(savePrefTrackInfoScrollY, trackInfoScrollY);
            }
        }
        bundle.putString(savePrefTrackInfoTitle, trackInfoTitle);
        bundle.putString(savePrefTrackInfoAlbum, trackInfoAlbum);
        bundle.putString(savePrefTrackInfoArtist, trackInfoArtist);
        bundle.putString(savePrefTrackInfoYear, trackInfoYear);
        bundle.putString(savePrefTrackInfoShoutcast, trackInfoShoutcast);
        bundle.putString(savePrefTrackInfoDescription, trackInfoDescription);

        bundle.putBoolean(savePrefProgressPending, progressPending);
        bundle.putBoolean(savePrefRefreshNeeded, refreshNeeded);
        bundle.putBoolean(savePrefPlaylistIsExpandable, playlistExpandable);
        bundle.putString(savePrefStatusText, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
