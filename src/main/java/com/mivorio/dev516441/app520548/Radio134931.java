/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive a bound AudioService through start-service intents and follow its state through local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio134931_PlaylistManager, whose broadcasts replace `playlist`, merge it into the service and
 * refresh the adapter. A per-track context menu offers track info, through async metadata tasks
 * and two managed dialogs, ringtone, notification and alarm sounds gated by WRITE_SETTINGS and
 * storage permission, sharing, and cache actions. onStart binds the service and registers
 * receivers and onStop undoes both, so `service` and the receivers are only live between those two
 * calls.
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
 * Acts as its own click listener for the player buttons and as both adapter callbacks;
 * refreshAdapter passes `this` for each of them when it builds the PlaylistAdapter.
 */
public class Radio134931 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Registered with the LocalBroadcastManager in onStart for five actions and unregistered in
     * onStop, so it only updates the controls while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist matches this screen's
            // playlist, so playback started from another screen leaves these controls alone; this
            // also drops everything while `service` is still null before binding.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException when the extra is not a
                // PlaybackState constant name and NullPointerException when the extra is missing,
                // so the sender must always include a valid state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here; when
                        // the inflated controls have no seek bar it stays null and only the time
                        // text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio134931.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it already shows the no-track
                        // message, so that message survives a stop instead of being blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused is the only state that starts the blinker, which toggles
                    // timeCurrent's visibility; every other state stops it and forces the time
                    // visible so it is never left hidden in the middle of a blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // updateNowPlaying also restarts the one-second progress poll, which Playing
                    // needs because the poll stops rescheduling itself whenever the service is not
                    // playing.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls look active before the first POSITION_CHANGED broadcast arrives.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                // Rebinds all rows after each state change so any per-row state the adapter draws
                // follows the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; the same value drives both the
                    // seek bar and the formatted time, and without a seek bar only the time text
                    // changes.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string; a non-empty text that
                // arrives while the service is Stopped is blanked unless the title already shows
                // the no-track message, matching what the Stopped state does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (service != null) {
                        AudioService.PlaybackState state = service.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Inflated by onCreateDialog for dialog 2 and filled in by onPrepareDialog;
     * onSaveInstanceState reads its scroll view's position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved in the bundle and reapplied by a
     * posted scrollTo after the dialog is refilled, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of the track info dialog; showTrackInfo writes them,
     * onPrepareDialog reads them and they round-trip through the saved bundle so a recreated
     * dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a Parcelable so a
     * recreated activity can restart the fetch, and cleared on cancel, on failure and in
     * onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; cancelled with interruption when dialog 3 is cancelled
     * and in onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isNewHtml to skip its metadata fetch; volatile so a
     * write made on another thread is seen by the main thread. It round-trips through the bundle
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only on a fresh launch that did not come from the notification; consumed once, by
     * onServiceConnected or refreshAdapter, to start track 0 when the player is idle.
     */
    private boolean autoPlay;
    /**
     * Computed from the track type and file arrays; decides whether the playlist comes through
     * Radio134931_PlaylistManager, whether onStop saves it and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded while the playlist expands; null when
     * onCreateOptionsMenu removed the item, in which case the show and hide helpers only adjust
     * progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can expand the action view once the item is available; saved in the
     * bundle.
     */
    private boolean progressWhenReady;

    private Playlist playlist;
    /**
     * Whether the refresh item stays in the options menu; set on the expandable-playlist paths of
     * onCreate and saved in the bundle.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; both its OK button and its cancel clear it, and
     * onCreate uses it to fetch the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects; cacheTask is cancelled and dropped in onStop.
     */
    private CacheConnectionTask cacheBinding;
    private CacheUpdateTask cacheTask;

    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate replaces it with the accent color from AppInfo, and it
     * is passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int appColor = -1;
    /**
     * Last toolbar color from onToolbarSwatchReady, applied as the background of the music
     * controls layout.
     */
    private int toolbarColor;

    /**
     * Both are -1 when nothing is pending. They carry a ringtone request across the WRITE_SETTINGS
     * screen and the storage permission prompt: the first holds the menu group 1, 2 or 3, and
     * pendingRingtoneType, despite its name, holds the track position.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Starts as STREAM but is replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new mode message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text written through setTrackTitle; the receiver compares it with the no-track string,
     * and it is saved so onCreate can restore the title after recreation.
     */
    private String statusText;

    /**
     * Starting icon and secondary colors, replaced by applyColors from either the toolbar theme or
     * the swatch accent.
     */
    private int iconColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy; most callers test
     * it for null because playback requests can come before binding finishes.
     */
    private AudioService service;

    /**
     * serviceBound is true once connected and serviceBinding while a bind is in flight; together
     * they keep onStart from binding twice, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it takes precedence over
     * autoPlay and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Shares one connection object between onStart and playTrack binds, so a single
     * onServiceDisconnected resets serviceBound for either.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService; its result
            // is still null-checked below before the playlist is touched.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (service != null && isCurrentPlaylistPlaying() && service.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists: an empty service list receives ours, and a matching
            // one replaces ours so the activity, adapter and service all share one instance with
            // one current index; a non-matching list is left playing untouched.
            if (playlist != null && service != null) {
                Playlist serviceList = service.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    service.setPlaylist(playlist);
                    service.playerType = 3;
                    service.setAutoStart(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    service.playerType = 3;
                    service.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                boolean playingPlaylist = playlist.matches(service.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // playlist"; for example a service paused on this playlist gives idle false, so
                // auto-play does not restart a track the user paused.
                boolean idle = service.isStopped() || service.isPaused() && !playingPlaylist;
                // An explicit track beats the generic auto-play; both flags are cleared even when
                // the player was not idle, so auto-start is tried only once.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the cache service is pointed at "audio_cache.dat" and given
            // "Radio134931_cache.dat" through mergeAndDelete, before any download request can
            // reach it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134931_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheBinding on disconnect lets a later caller see that no cache connection
            // is pending.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips blinkOn and shows or hides the time, so successive runs alternate visible and
     * invisible while the Blinker schedules it; it does nothing until timeCurrent has been looked
     * up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second and reschedules itself only while the service is playing, so
     * the loop ends on its own at pause or stop; onStop removes it from both views it can be
     * posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    // A position of -1 means the service has no position; the time then reads
                    // "0:00" while the bar still gets -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the same poll runs on timeCurrent, which
                    // updatePlayButtons and setTimeText have looked up before this runs on the
                    // usual path.
                    int position = service.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" leaving out empty parts and the parentheses when all
     * three are empty, appends the uri for remote items, and wraps the result in listening_to.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no
     * title, the uri alone is used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String subtitle = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasSubtitle = subtitle != null && subtitle.length() > 0;

                if (hasArtist || hasAlbum || hasSubtitle) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasSubtitle) {
                            result += ", " + subtitle;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasSubtitle) {
                                result += ", " + subtitle;
                            }
                        } else {
                            if (hasSubtitle) {
                                result += subtitle;
                            }
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // The remote uri is appended after a space only on the titled path; an untitled
                // item already shows the uri alone.
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public final void onTrackClick( int position ) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex( position )) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is only offered on devices with a phone radio; setAsRingtone
            // repeats the check for TYPE_RINGTONE.
            if (ringtoneEnabled && hasTelephony()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134931_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime WRITE_SETTINGS grant, so the permission is treated as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view ) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 3;
                    Intent streamIntent = new Intent( service.getPlayAction(),
                            null, this, service.getClass() );
                    streamIntent.putExtra( "com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    streamIntent.putExtra( "com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3 );
                    startService( streamIntent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent pauseIntent = new Intent( service.getPauseAction(),
                            null, this, service.getClass() );
                    startService( pauseIntent );
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent stopIntent = new Intent( service.getStopAction(),
                            null, this, service.getClass() );
                    startService( stopIntent );
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent( service.getPreviousAction(),
                            null, this, service.getClass() );
                    startService( prevIntent );
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio134931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent( service.getNextAction(),
                            null, this, service.getClass() );
                    startService( nextIntent );
                } else {
                    if (playlist != null) {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio134931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the mode from the playlist, or the default when there is none, and flips
                // it; the new mode is set on both playlists, persisted and announced with a toast.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getDefaultShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
                // mode counts as OFF, so the first tap always selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Share text comes from buildNowPlayingText for the chosen row; an empty
                        // result falls back to listening_to with the app name. The intent is only
                        // started when an item was found, otherwise a toast explains why.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio134931.this, appColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Radio134931.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio134931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Storing pendingItem before showDialog(3) matters: onPrepareDialog for dialog 3
                // reads it to choose and start the fetch task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            //noinspection deprecation
                            showDialog(3);
                        }
                    }
                    break;

                // Builds a PLAY intent for this track with playlist id, manager action prefix and
                // title, wraps it in a PendingIntent, and hands it with the uri to the cache
                // service; a second PendingIntent for reloading the playlist file is attached as
                // an extra. Each PendingIntent gets its own code from RequestCodes.next(). Live
                // streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                boolean opened = false;
                                int randomCode = RequestCodes.next();
                                int selectedIndex = position;
                                Playlist currentList = playlist;
                                String title = audioItem.title;
                                Intent internalIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                                internalIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", selectedIndex);
                                internalIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                                if (currentList != null) {
                                    internalIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentList.id);
                                }
                                internalIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio134931_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    internalIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio134931_PlaylistManager.createLoadIntent(this, "Radio134931_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);

                                internalIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent onCompleteIntent = PendingIntent.getService(this, randomCode, internalIntent, 0);
                                if (onCompleteIntent != null) {
                                    // With the cache service bound the call is direct; otherwise
                                    // the same request goes out as a DOWNLOAD intent, so `opened`
                                    // only stays false when getService returns null.
                                    if (cacheService != null) {
                                        opened = true;
                                        cacheService.download(audioItem.uri, false, true, onCompleteIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", onCompleteIntent);
                                        startService(serviceIntent);
                                        opened = true;
                                    }
                                }
                                if (!opened) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                // Queues a download without auto-play, directly when bound and otherwise through a
                // DOWNLOAD intent with AUTOPLAY false; live streams are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it this group has no
                    // effect.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups just play the chosen track.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop only act when the service is playing this playlist and the
                    // chosen row is its current track, so the row's menu cannot pause a different
                    // track.
                    boolean selectable;
                    if (service != null && playlist != null) {
                        selectable = playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (selectable) {
                            service.playerType = 3;
                            service.setAutoStart(false);
                            Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (service != null && playlist != null) {
                        selectable = playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (selectable) {
                            service.playerType = 3;
                            service.setAutoStart(false);
                            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the stored progress for the track to 0; when it is the current track of
                // this playlist the service position is reset too, and without a cache service
                // only that service reset happens and the list is not redrawn.
                case 18:
                    if (service != null && playlist != null) {
                        selectable = playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean flag = false;
                        if (selectable) {
                            service.playerType = 3;
                            service.setAutoStart(false);
                            service.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            flag = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            flag = true;
                        }

                        if (flag) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, directly when bound or through a DELETE intent to the
                // cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134931_activity_title);

        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            // The stub is hidden when inflation yields no view; the buttons below then stay null
            // and are skipped.
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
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
            stopButton = (ImageButton)findViewById( R.id.stop );
        }
        if (stopButton != null) {
            stopButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAccentColor(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track info dialog contents and refresh flags saved by onSaveInstanceState;
        // a non-null pendingItem means a fetch was in progress.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingItem != null;

            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh launch that did not come from the notification; a recreated
        // activity or a tap on the notification keeps the current playback.
        autoPlay = bundle == null && !fromNotification;

        // If the manager is already loading, no second load starts; the flags are only computed on
        // a fresh launch, since saved state already holds them, and progress is shown when the
        // manager is expanding.
        if (Radio134931_PlaylistManager.isLoading( this )) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134931_track_types, R.array.Radio134931_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio134931_PlaylistManager.isExpanding( this )) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134931_track_types, R.array.Radio134931_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Maximum playlist age for the load: 0 when a track info dialog is showing or
                // pending, otherwise 86400000 ms, which is 24 hours.
                long maxAgeMilliseconds = 0;
                if (!showingTrackInfo && !hasTrackInfo) {
                    maxAgeMilliseconds = 86400000L;
                }
                Intent loadIntent = new Intent( "com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.action.LOAD", null, this, Radio134931_PlaylistManager.class);
                loadIntent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134931_playlist.json" );
                loadIntent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
                startService(loadIntent);
            } else {
                // A playlist that is not expandable is built at once from the resource arrays,
                // with AUTOMATIC source, default shuffle, repeat OFF and the class name as id,
                // then shown through refreshAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134931/radio_playlist_40";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio134931_track_files, R.array.Radio134931_track_titles,
                        R.array.Radio134931_track_descriptions, R.array.Radio134931_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getDefaultShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Radio134931.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio134931.this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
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
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling cancels and drops the task and removes the dialog so the next
                        // showDialog(3) builds it fresh and onPrepareDialog starts a new fetch;
                        // with no task running the cancel changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            //noinspection deprecation
                            Radio134931.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding because the adapter refresh that
                // follows calls restoreListPosition.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                Intent shareIntent = null;
                String nowPlayingText = "";

                // The service's current text is preferred even when it is playing another
                // playlist; a text equal to the no-track string is not used, a remote current item
                // appends its uri, and with no service track the playlist's current item is
                // described instead.
                if (service != null && service.hasTrack()) {
                    String providerTitle = service.getNowPlayingText();
                    if (providerTitle != null && providerTitle.length() > 0 &&
                            !providerTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, providerTitle);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                // Falls back to listening_to with the app name so the shared text is never empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Radio134931.this, appColor));
                }

                shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent( service.getStopAction(),
                            null, this, service.getClass() );
                    startService( stopIntent );
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row so restoreListPosition can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; an immediate scrollTo could be clamped to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream fetches metadata with MetadataTask unless its uri equals
                    // lastBadHtml, in which case empty metadata is shown at once; other items use
                    // AssetTrackInfoTask for assets or StreamInfoTask for everything else.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Radio134931MetadataListener listener = new Radio134931MetadataListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo( item, TrackMetadata.empty() );
                        }
                    } else {
                        pendingItem = item;
                        Radio134931TrackInfoListener listener = new Radio134931TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder; for example
                                // folder "Radio134931/radio_playlist_40" and uri "a.mp3" open
                                // "Radio134931/radio_playlist_40/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio134931TrackInfoWithoutTags(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, a failure runnable is posted so the progress dialog
                    // does not stay up.
                    handler.post(new Radio134931TrackInfoFailure(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {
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
        // Flagged before the superclass builds its retained object; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent( "com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra( "com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3 );
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, so a second save does not overlap
        // the first.
        if (playlistExpandable && !Radio134931_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; `service` keeps its last
        // value until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Removing the updater from both views covers either place it may have been posted.
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping these view references makes the next updates look the views up again, and a
        // null trackTitleView also lets updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int accentColor ) {
        if (toolbarColor != -1 ) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler created
     * with the activity, so the dialogs are changed on its thread. The progress dialog is removed
     * before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata track) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    //noinspection deprecation
                    Radio134931.this.removeDialog(3);
                    // Identity with TrackMetadata.empty() marks "no metadata": the title is used
                    // alone and the stream section blanked. Otherwise the song title is added
                    // after two line separators, and the stream section lists status, current and
                    // unique listeners, peak, max and bitrate on five lines.
                    if (track == null || track == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String CRLF = System.getProperty("line.separator");
                        if (track.getSongTitle().length() > 0) {
                            trackTitle = item.title + CRLF + CRLF + track.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = getString( track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + CRLF +
                                getString( R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners ) + CRLF +
                                getString( R.string.metadata_peak_listeners, track.peakListeners ) + CRLF +
                                getString( R.string.metadata_max_listeners, track.maxListeners ) + CRLF +
                                getString( R.string.metadata_bitrate, track.bitrate );
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    //noinspection deprecation
                    Radio134931.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; a null value gives
     * false, which sends a live stream straight to the empty-metadata path.
     */
    private boolean isNewHtml(String title) {
        boolean result = false;
        if (title != null) {
            if (!title.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then checks storage permission. When denied, it either shows a
     * rationale dialog before requesting or requests at once with the menu group as request code,
     * and returns, leaving the result to onRequestPermissionsResult. When granted, it sets the
     * sound now and clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        boolean denied = PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (denied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The rationale path uses pendingRequestCode rather than the
                                    // requestCode argument, which holds the same value unless
                                    // another request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions( Radio134931.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions( this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
            return;
        }

        int type = -1;
        switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(position, type);
                break;

            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(position, type);
                break;

            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setAsRingtone(position, type);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * With a refresh item it expands the action view now and clears progressWhenReady; without one
     * it sets the flag so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean success = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            success = false;
        }
        progressWhenReady = success;
    }

    /**
     * Also clears progressWhenReady, so a menu created afterwards does not show progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * External storage must be mounted before a track can be set as a ringtone, notification or
     * alarm sound.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * The mode goes on both this playlist and the service's playlist object, is stored under
     * "PLAYLIST_MODE" with a synchronous commit, and is announced only when a non-empty message is
     * given; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (service != null) {
            serviceList = service.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through setRepeatMode rather than by
     * writing its playlist's field; the value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageString) {
        if ( service != null ) {
            service.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( messageString != null && messageString.length() > 0 ) {
            showToast( messageString );
        }
    }

    /**
     * Looks up the time view lazily, so it works before and after onStop; without that view the
     * call does nothing.
     */
    private void setTimeText(String valueString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(valueString);
        }
    }

    private void setTrackTitle(String messageString) {
        // statusText is recorded even when the title view is missing, so the saved state still
        // holds the latest text.
        statusText = messageString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(messageString);
        }
    }

    private void showToast(String messageString) {
        if (messageString != null && messageString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio134931.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageString);
                toast.show();
            }
        }
    }

    /**
     * Pause is shown only when playing and the service's playlist is this one; otherwise play is
     * shown, so another screen's playback never shows a pause button here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        return service != null && playlist != null && playlist.matches(service.getPlaylist());
    }

    /**
     * Runs only when the service is playing this playlist. The title is set only when
     * trackTitleView is null, which happens after onStop or playTrack; the progress updater is
     * removed before posting so only one poll is ever queued.
     */
    private void updateNowPlaying() {
        if (service != null && isCurrentPlaylistPlaying()) {
            if (service.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }
                int position = service.getPosition();
                if (position == -1) {
                    setTimeText("0:00");
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
                if (service.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.removeCallbacks(progressUpdater);
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(service.isPlaying());
        }
    }

    /**
     * "Radio" lowercased gives "radio_event".
     */
    private static String getEventName() {
        String category = "Radio".toLowerCase();
        return category + "_event";
    }

    /**
     * With -1 the icon color becomes the toolbar theme's text color, and keeps its previous value
     * when the theme attribute does not resolve; the secondary color is then derived from the icon
     * color and applied with the icon color to the buttons and texts.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ) );
                iconColor = accentColor;
            }
        } else {
            iconColor = accentColor;
        }
        secondaryColor = iconColor;
        int toolbarThemeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarThemeId ), iconColor );
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }

        TextView track = (TextView)findViewById( R.id.track_title );
        if ( track != null ) {
            track.setTextColor( iconColor );
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not the intent, so it
     * must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.action.SAVE", null, this, Radio134931_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134931_playlist.json" );
        Radio134931_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * An empty playlist with this screen's folder, id and modes is handed to the manager as a
     * template; the resource array ids travel as extras, with saving after expansion. The result
     * returns as PLAYLIST_EXPANDED and progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134931_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134931/radio_playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio134931_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134931_track_files);
        intent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134931_track_titles);
        intent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134931_track_descriptions);
        intent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134931_track_types);
        intent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134931_playlist.json" );
        intent.putExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        showRefreshAction();
    }

    /**
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Records the pending request, then explains and opens the system WRITE_SETTINGS screen for
     * this package with request code 50, which onActivityResult checks; declining or cancelling
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog ) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Checks mounted storage, a playlist, a valid index and a non-live track, and requires
     * telephony only for TYPE_RINGTONE; it then sends the item, the playlist folder and the type
     * to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio134931.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio134931.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio134931.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio134931.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio134931.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and callers here only pass those three.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( type ) ) );
        }
        return getString(resId);
    }

    /**
     * Builds the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll. With a bound service it performs the same one-time auto-play as
     * onServiceConnected; without one nothing is consumed, so the later connection does it.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134931));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && service != null) {
            boolean playingPlaylist;
            if (autoPlayTrack >= 0) {
                playingPlaylist = playlist.matches(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                playingPlaylist = playlist.matches(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            } else {
                // Returning here keeps autoPlay as is when neither auto-play path applies.
                return;
            }
            autoPlay = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", MODE_PRIVATE);
    }

    /**
     * `result` starts as SEQUENTIAL, so the method returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (service != null) {
                result = service.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void restoreListPosition() {
        // Scrolls to the saved "listIndex", 0 when none is saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * A -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is saved as
     * 0; the playlist's playback state name and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Moves the playlist index first, so with no service only the selection changes. With the
     * adapter item and a bound service it hands the playlist over, starts PLAY at the position and
     * clears trackTitleView so the title is refreshed; if the binding was lost it binds again
     * using the play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 3;
            service.setAutoStart(false);
            Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra( "com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position );
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Registered in onStart for the manager's five broadcasts: a loaded or expanded list replaces
     * this playlist, a list that failed to load triggers an expansion, and an expansion error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or its playlist matches the old one, so
                // only then is the new list pushed to the service afterwards.
                boolean isCurrentlyPlaying = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist PlaylistManagerPlaylist = Radio134931_PlaylistManager.getCurrentPlaylist();

                if (PlaylistManagerPlaylist != null) {
                    // The new list always starts with repeat OFF and the default shuffle mode,
                    // then is merged into the service, shown and saved; a paused player on this
                    // playlist restarts the blinker.
                    playlist = PlaylistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio134931.this.generateMerged(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (isCurrentlyPlaying) {
                        service.setPlaylist(playlist);
                        service.playerType = 3;
                    }
                    updateNowPlaying();

                    boolean paused = Radio134931.this.service != null &&
                            Radio134931.this.isCurrentPlaylistPlaying() &&
                            Radio134931.this.service.getState() == AudioService.PlaybackState.Paused;
                    if (paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentlyPlaying = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist PlaylistManagerPlaylist = Radio134931_PlaylistManager.getCurrentPlaylist();

                if (PlaylistManagerPlaylist != null) {
                    playlist = PlaylistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio134931.this.generateMerged(playlist);
                    refreshAdapter();

                    if (isCurrentlyPlaying) {
                        service.setPlaylist(playlist);
                        service.playerType = 3;
                    }
                }
                // Progress is hidden whether or not the manager supplied a playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app520548.Radio134931.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra( "com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS" );
                if (stateName != null) {
                    // Enum.valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING leads to a change.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Hands the refreshed playlist to the service, keeping its current track and playback state.
    private void generateMerged(Playlist refreshedList) {
        // A service with no playlist simply gets the refreshed list. Otherwise, if its list is not
        // equal to this playlist and does not match the refreshed one, the service keeps what it
        // has.
        if (service != null && refreshedList != null) {
            Playlist currentList = service.getPlaylist();
            if (currentList != null) {
                Playlist.ensureInitialized();
                if (!currentList.equals((Object) this.playlist)) {
                    if (!currentList.matches(refreshedList)) {
                        return;
                    }
                    // When the service list's index is -1 or its item differs from the service's
                    // current item, the current item is looked up in the refreshed list by item
                    // and then by uri. For example a current item at index 4 that moved to index 2
                    // makes index 2 current; if it is not found, the refreshed index is left as
                    // is.
                    int position = currentList.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(currentList.getItem(position), service.getCurrentItem())) {
                        AudioItem current = service.getCurrentItem();
                        if (current != null) {
                            position = refreshedList.indexOf(current);
                            if (position == -1) {
                                position = refreshedList.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (refreshedList.isValidIndex( position )) {
                        refreshedList.setCurrentIndex( position );
                    }
                }
                // The refreshed list takes the service's playback state before it replaces the
                // service's list.
                refreshedList.playbackState = service.getState();
            }
            service.setPlaylist(refreshedList);
            service.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and returns
     * whether anything changed, so onPostExecute can redraw the list. `radio` must be assigned
     * before execute, since doInBackground reads it without a null check.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
        Radio134931 radio;

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread; a cancelled task or an unchanged result
            // leaves the list as it is.
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Boolean doInBackground(Object ... params) {
            boolean changed = false;
            String currentUrl = "";
            Playlist playlist = this.radio.playlist;
            if (playlist != null && this.radio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.radio.service != null) {
                    // Only when the service plays this playlist is its current item compared;
                    // otherwise AudioItem.empty() stands in as the item each track is tested
                    // against.
                    boolean currentListPlaying = this.radio.playlist.matches(this.radio.service.getPlaylist());
                    AudioItem serviceItem = currentListPlaying ? this.radio.service.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    // The cancel check in the loop condition lets onStop's cancel(true) end the
                    // scan between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item == null) continue;
                        currentUrl = item.uri;
                        boolean playing = item.isSameAs(serviceItem);
                        if (this.radio.cacheService.isTracked( currentUrl )) {
                            boolean clear = false;
                            CacheItem cItem = this.radio.cacheService.getItem( currentUrl );
                            // `clear` here means the cached file exists and caching is on; a
                            // cached flag without such a file is cleared. For example cached true
                            // with caching disabled gives clear false, so the flag is set to
                            // false.
                            if (cItem.cached) {
                                if (cacheEnabled) {
                                    if (!(this.radio.cacheService == null || cItem.fileName == null || cItem.fileName.length() <= 0 || !new File(radio.cacheService.getFilePath(cItem.fileName)).exists())) {
                                        clear = true;
                                    }
                                }
                                if (!clear) {
                                    this.radio.cacheService.setItemFlag( currentUrl, false );
                                    changed = true;
                                }
                            } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled) {
                                    if (!(this.radio.cacheService == null || cItem.fileName == null || cItem.fileName.length() <= 0 || !new File(radio.cacheService.getFilePath(cItem.fileName)).exists())) {
                                        clear = true;
                                    }
                                }
                                if (clear) {
                                    this.radio.cacheService.setItemFlag( currentUrl, true );
                                } else {
                                    this.radio.cacheService.setItemState( currentUrl, CacheItem.CacheState.NONE );
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cItem.state;
                            // With auto-download on, QUEUED downloadable non-live items are queued
                            // again; a PLAYING or STREAMING record on a track that is not the
                            // current track of this playlist becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        this.radio.cacheService.queueDownload( item.uri );
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!currentListPlaying || !playing) {
                                    this.radio.cacheService.setItemState( currentUrl, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                        }
                        // The current track of this playlist is marked STREAMING or PLAYING while
                        // playing, by isStreaming, or PAUSED while paused.
                        if (currentListPlaying && playing) {
                            if (this.radio.service.isPlaying()) {
                                if (this.radio.service.isStreaming()) {
                                    this.radio.cacheService.setItemState( currentUrl, CacheItem.CacheState.STREAMING );
                                } else {
                                    this.radio.cacheService.setItemState( currentUrl, CacheItem.CacheState.PLAYING );
                                }
                                changed = true;
                            } else if (this.radio.service.isPaused()) {
                                this.radio.cacheService.setItemState( currentUrl, CacheItem.CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flag and the DOWNLOADED state are
                    // reconciled; untracked items are skipped.
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item == null) continue;
                        boolean clear = false;
                        currentUrl = item.uri;
                        if (!this.radio.cacheService.isTracked( currentUrl )) continue;
                        CacheItem cItem = this.radio.cacheService.getItem( currentUrl );
                        if (cItem.cached) {
                            if (cacheEnabled) {
                                if (!(this.radio.cacheService == null || cItem.fileName == null || cItem.fileName.length() <= 0 || !new File(radio.cacheService.getFilePath(cItem.fileName)).exists())) {
                                    clear = true;
                                }
                            }
                            if (!clear) {
                                this.radio.cacheService.setItemFlag( currentUrl, false );
                            } else continue;
                            changed = true;
                            continue;
                        }
                        if (cItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        if (cacheEnabled) {
                            if (!(this.radio.cacheService == null || cItem.fileName == null || cItem.fileName.length() <= 0 || !new File(radio.cacheService.getFilePath(cItem.fileName)).exists())) {
                                clear = true;
                            }
                        }
                        if (clear) {
                            this.radio.cacheService.setItemFlag( currentUrl, true );
                        } else {
                            this.radio.cacheService.setItemState( currentUrl, CacheItem.CacheState.NONE );
                        }
                        changed = true;
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService audioCacheService = this.radio.cacheService;
            }
            return changed;
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts; neither leads to any change
     * in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( !"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Its onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }
}
