/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a music-control bar, a per-track context menu and an options menu. The playlist either comes
 * from Radio134907_PlaylistManager or is built straight from resource arrays. The manager is
 * started with LOAD, EXPAND or SAVE intents, answers by local broadcast, and hands playlists over
 * through its static last-playlist slot. Once both a playlist and the service connection exist,
 * the two playlists are reconciled and a starting track may auto-play. Playback changes reach the
 * screen through AudioServiceReceiver broadcasts and a one-second progress loop, and CacheSyncTask
 * reconciles cache records with an AudioCacheService. Track details are fetched by background
 * tasks into the trackInfo* fields and shown in managed dialog 2, and setting a ringtone may pass
 * through the system write-settings screen and a storage permission request.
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

import com.mivorio.dev516441.app520548.AudioService.PlaybackState;
import com.mivorio.dev516441.app520548.CacheItem.CacheState;
import com.mivorio.dev516441.app520548.Playlist.AdvanceReason;
import com.mivorio.dev516441.app520548.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app520548.Playlist.RepeatMode;
import com.mivorio.dev516441.app520548.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio134907 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAccentColor, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Pending sound request parked between asynchronous permission steps: 1, 2 or 3 for ringtone,
     * notification or alarm, the same numbers as the context-menu group ids. -1 means nothing is
     * pending, and every cancel or finished path resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the track index of the pending sound request, as
     * setSoundWithPermission and requestSettingsPermission assign it. onRequestPermissionsResult
     * passes it back to setAsSound as the track index, and -1 means none.
     */
    private int ringtoneType = -1;
    private String statusText;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only lasts until the
     * activity first becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors once the toolbar theme or swatch colour is known.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set only in onServiceConnected. serviceBinding is raised just before each
     * bindService call, so onStart and playTrack do not bind a second time while a connection is
     * still pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinkTask run; it holds the visibility that the next run will apply to the
     * time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so the Runnables posted to it
     * run on the main looper; showTrackInfo and onPrepareDialog use it to do dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * used at most once, by whichever of onServiceConnected or refreshList first finds both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayIndex = -1;
    private AudioService audioService;
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton, pauseButton, stopButton;
    private View trackInfoView;
    /**
     * Keeps audioService in step with the bound player service and reconciles its playlist with
     * this activity's once the connection arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can yield null, which is why each later step here tests
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and play/pause buttons right away, since broadcasts
            // received before the connection was up were ignored.
            updateNowPlayingUi();
            // A player already paused on this playlist makes the elapsed time blink, as the Paused
            // broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            // Reconciliation. A non-empty service playlist that matches ours replaces our
            // instance, so the activity, the adapter and the service share one object with one
            // current index and state. If the service has no playlist or an empty one, ours is
            // handed to it instead. If the service plays a different, non-empty playlist, nothing
            // is swapped.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist sPlaylist = audioService.getPlaylist();
                    if (sPlaylist != null && sPlaylist.size() != 0) {
                        if (playlist.matches(sPlaylist)) {
                            playlist = sPlaylist;
                            // The value 3 is the player type given to the service at every place
                            // this activity hands it a playlist or issues a per-track command.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(sPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // Auto-play only starts a track when nothing would be interrupted: the player
                    // must be stopped, or paused on some other playlist. For example, a player
                    // paused on this same playlist keeps its position, yet autoPlayIndex is still
                    // cleared so the request is not retried later.
                    if (autoPlayIndex >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        startupPlay = false;
                    } else if (startupPlay) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        startupPlay = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * True only when onCreate ran without saved state and the intent did not carry
     * fromNotification. It is cleared once auto-play has been considered with both a playlist and
     * a service available.
     */
    private boolean startupPlay;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but the options menu, and so refreshMenuItem, does
     * not exist yet; onCreateOptionsMenu replays it. It is saved in the instance Bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it is true only for playlists that the
     * manager loads or expands.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides between
     * loading through the manager and building the playlist locally, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    private CacheConnectionTask pendingLoader;
    /**
     * On connection, points the cache service at "audio_cache.dat" and has it merge and delete
     * this activity's own cache file; on disconnection the flags drop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134907_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible. Callers that stop the blinker
     * force the view back to VISIBLE, because it may have been left hidden.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the playback position once, then reposts itself one second later for as long as the
     * service reports playing. A position of -1 shows "0:00". The repost goes to the same view
     * that onStop and updateNowPlayingUi remove it from, seekBar when present, otherwise
     * currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String str = TimeFormatter.format(pos);
                        seekBar.setProgress(pos);
                        setCurrentTime(str);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String str = TimeFormatter.format(pos);
                        setCurrentTime(str);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Track-info dialog state. These fields are written by showTrackInfo, read by onPrepareDialog
     * for dialog 2, and carried across recreation by onSaveInstanceState and onCreate.
     * trackInfoItem is non-null only while a fetch is in flight, and trackInfoTask is the running
     * fetch.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write from any thread is visible here. onPrepareDialog skips a live-stream
     * metadata fetch when the stream URI equals this value, and it persists under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The activity's copy of the playlist. It can be replaced by the service's matching instance
     * or by a manager broadcast, so code holding an old reference may diverge.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Builds share text for a track. The title comes first, then album, year and artist in that
     * order inside parentheses, joined by ", " and skipping empty ones; a remote item also gets a
     * space and its URI. For example, title "Song", album "A", no year and artist "B" give "Song
     * (A, B)". A track without a title yields only its URI, and a null track yields an empty
     * description. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String description;
        description = "";
        if (track != null) {
            String info = track.title;
            if (info == null || info.length() <= 0) {
                info = track.uri;
                if (info != null && info.length() > 0) {
                    description = track.uri;
                }
            } else {
                String album = track.album;
                String year = track.year;
                String artist = track.artist;
                boolean hasAlbum;
                boolean hasYear;
                boolean hasArtist;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                if (hasAlbum || hasYear || hasArtist) {
                    StringBuilder builder = new StringBuilder(info).append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                            if (hasArtist) {
                                builder.append(", ").append(artist);
                            }
                        } else if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                    }
                    info = builder.append(")").toString();
                }
                // The remote URI is appended only on the titled branch; an untitled track already
                // uses the URI itself as its text.
                if (track.isRemote()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }

                    info = info + track.uri;
                }
                description = info;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Performs or requests a sound change. It parks the request code and track index first,
     * because the answer to a permission request arrives later in onRequestPermissionsResult under
     * the same request code. If storage permission is missing, it either shows a rationale dialog
     * before asking or asks straight away. If the permission is held, it sets the sound now and
     * clears the parked values.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        ringtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener and are told apart by which.
                                // Only OK continues to the system request, and every other button
                                // drops the parked request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio134907.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        ringtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type. Any other code sets nothing but
            // still clears the parked values below.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            ringtoneType = -1;
        }
    }

    /**
     * Receives fetched details and posts all UI work to the main-thread handler. trackInfoTask and
     * trackInfoItem are cleared first, on the calling thread, so that onSaveInstanceState no
     * longer stores "GettingTrackInfo" and a recreated activity does not start the fetch again.
     * After the fields are filled, dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // dismiss the "getting track info" progress dialog
                    removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    // The empty sentinel is compared by reference. Both it and null mean no
                    // metadata, leaving only the plain title and no listener section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        title = track.title;
                        shoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        StringBuilder builder = new StringBuilder();
                        // With a song title, the dialog title becomes the track title, a blank
                        // line, then the song, for example "Station\n\nNow Song". The builder is
                        // then emptied and reused for the listener statistics.
                        if (trackMetadata.getSongTitle().length() > 0) {
                            builder.append(track.title)
                                    .append(eol).append(eol)
                                    .append(trackMetadata.getSongTitle());

                            title = builder.toString();
                            builder.setLength(0);
                        } else {
                            title = track.title;
                        }

                        // A non-zero status is shown as online. The following lines each add one
                        // statistic separated by the platform line separator.
                        builder.append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));

                        shoutcast = builder.toString();
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of result. The description comes from the item, and the scroll
                    // position restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // show the track info dialog
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and the service playlist, which may be the
     * same object, then stores it synchronously with commit under "PLAYLIST_MODE". A null or empty
     * message makes the change silent, as the options menu uses it.
     */
    private void setShuffleMode(ShuffleMode shuffle, String message) {
        if (playlist  != null) {
            playlist.shuffleMode = shuffle;
        }

        Playlist sPlaylist = null;
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        }

        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffle;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, except that the service is told through its setRepeatMode method rather
     * than by setting a field on its playlist, and the value persists under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which must switch on which. cancelListener covers
     * dismissal by back or an outside touch, where no button fires.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only if the caller says playing and the service is playing this activity's
     * playlist, otherwise Play is shown. This keeps another screen's playback from flipping these
     * controls. The buttons are looked up lazily because they may be missing from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as not different, so onPrepareDialog shows empty metadata at once instead
     * of fetching.
     */
    private boolean isDifferentFromLastHtml(String htmlString) {
        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

    /**
     * Parks the request, then offers the system screen that grants write-settings access to this
     * package, started with request code 50. onActivityResult checks the grant on return and
     * resumes through setSoundWithPermission. Cancelling the offer drops the parked request.
     */
    private void requestSettingsPermission(int requestCode,
            int trackIndex) {
        permissionRequestCode = requestCode;
        ringtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                ringtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                    }
                });
    }

    // Carries the player state and current track over from the service's playlist to a newly loaded one.
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. If the service has no
        // playlist, the new one is handed over directly with no state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null) {
                Playlist.ensureInitialized();
                // If the service holds the activity's current playlist object, the index
                // carry-over is skipped, but the playback state is still copied and the new
                // playlist is still handed over.
                if (!sPlaylist.equals(playlist)) {
                    // A service playing an unrelated playlist is left alone; returning here also
                    // skips setPlaylist.
                    if (!sPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if its item is the one
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. For example, if the playing track moved
                    // from row 4 to row 6 in the reloaded list, indexOf returns 6.
                    int itemIndex = sPlaylist.getCurrentIndex();
                    if (itemIndex == -1
                            || !AudioItem.areSame(sPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            itemIndex = newPlaylist.indexOf(playingItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the visible text instead of
     * queueing separate toasts. Null or empty messages are ignored.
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

        return;
    }

    /**
     * textColor -1 means derive the colour from the toolbar_theme attribute. If that attribute is
     * 0, toolbarTextColor keeps its previous value. The icon colour is the theme's secondary
     * colour when a theme exists, else the text colour. The play, pause and stop images and both
     * text views are then tinted with the text colour.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int customTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (customTheme != 0) {
                Context toolbarColor = ThemeUtils.getThemedContext(this, customTheme);
                textColor = ThemeUtils.getTextColor(toolbarColor);
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        toolbarIconColor = toolbarTextColor;
        int customTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (customTheme != 0) {
            Context toolbarColor = ThemeUtils.getThemedContext(this, customTheme);
            toolbarIconColor = ThemeUtils.getSecondaryColor(toolbarColor, toolbarTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates and then delegates to SetRingtoneService. External storage must be mounted, a
     * playlist must exist, and the index must be valid. Live streams are refused, and a ringtone
     * is refused on devices without a phone radio (type 1 equals RingtoneManager.TYPE_RINGTONE).
     * Every refusal shows a long toast. The service receives the item, the playlist folder and the
     * type, and it reports back through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                } else {
                    track = null;
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found lazily and remembered. The text is set only if the layout contains
     * that view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Makes the track current and asks the service to play it. The index is set before the service
     * gets the playlist so both agree, and the item is read through the adapter, so the index
     * refers to list rows. Without an item or a service, only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi look it up again and write
            // the new track's title, which it does only while the reference is null.
            trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind it, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }

        return;
    }

    /**
     * statusText keeps the last title shown. It is saved in the Bundle and compared against the
     * no_track placeholder by the broadcast handlers.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other, so callers must pass one of those constants.
     */
    private String soundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist through the manager service. A bare playlist carrying the folder,
     * source, modes and id is stored as the manager's last playlist. The EXPAND intent names the
     * four resource arrays and the JSON file, and asks for a save after expanding. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio134907_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.folder = "Radio134907/radio_playlist_26";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio134907_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio134907_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio134907_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio134907_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio134907_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                "Radio134907_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use. It then
     * restores the saved scroll row and applies the same auto-play rule as onServiceConnected.
     * Whichever of the two runs with both a playlist and a service applies that rule. Without a
     * service nothing is played here.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_radio134907);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist sPlaylist;
                sPlaylist = audioService.getPlaylist();
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                } else if (audioService.isPaused()) {
                    if (!playlist.matches(sPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                }
                autoPlayIndex = -1;
            } else if (startupPlay) {
                Playlist sPlaylist;
                sPlaylist = audioService.getPlaylist();
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!playlist.matches(sPlaylist)) {
                        playTrack(0);
                    }
                }
            } else {
                return;
            }

            startupPlay = false;
            return;
        }
    }

    /**
     * A fixed, named preferences file for shuffle and repeat settings, separate from the
     * per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode given to freshly built or loaded playlists; as initialised it
     * yields SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the layout
     * manager reports -1. It also stores the playlist's state name and current index, committed
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when a service exists, this activity has a playlist, and that playlist matches the
     * one the service holds. This is the gate for the play/pause controls, prev/next forwarding
     * and all player broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist playing = audioService == null ? null : audioService.getPlaylist();
        return audioService != null
                && playlist != null
                && playlist.matches(playing);
    }

    /**
     * From API 23 (M) changing system sounds needs an explicit write-settings grant; older
     * releases allow it without one.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device counts as having telephony unless its TelephonyManager reports PHONE_TYPE_NONE. A
     * missing TelephonyManager counts as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        String mountState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mountState);
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator. Before the menu
     * exists, the request is deferred through progressPending.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Syncs the title, time, progress loop and play/pause buttons with the service, but only when
     * it is playing this playlist. The title is written only when trackTitleView is null, for
     * example after playTrack or onStop; otherwise titles arrive through NOW_PLAYING_TEXT_CHANGED
     * broadcasts.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String titleText = audioService.getNowPlayingText();
                        setTrackTitle(titleText);
                    }

                    String current = "0:00";
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        current = TimeFormatter.format(pos);
                    }

                    setCurrentTime(current);
                    // The loop is removed before it is posted again. Otherwise each call would
                    // start another self-reposting chain and the time would update more than once
                    // a second.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager
     * service to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.action.SAVE",
                null, this, Radio134907_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                "Radio134907_playlist.json");
        Radio134907_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as the -1 RecyclerView reports for a row no longer in the
        // adapter, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item;
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (canSetNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134907_activity_title);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsPermission used. Once the grant exists, the parked
        // request resumes, and setSoundWithPermission may still have to ask for storage
        // permission. Returning without the grant drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && ringtoneType != -1) {
                    setSoundWithPermission(permissionRequestCode, ringtoneType);
                }
            } else {
                permissionRequestCode = -1;
                ringtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    /**
     * Handles the control-bar buttons and the shuffle and repeat indicators. Play, pause and stop
     * are sent to the service as intents. Prev and next are sent to the service only when it plays
     * this playlist; otherwise they just move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            // Play hands this playlist to the service and resumes at the playlist's current index,
            // or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Not playing this playlist: only the highlighted row moves, and the whole list is
                // redrawn to show it.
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
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches back to SEQUENTIAL.
            ShuffleMode mode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a missing playlist or
            // mode counts as OFF.
            RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }

        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        Intent result = null;
        boolean handled = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound groups 1 to 3 first make sure write-settings access exists, detouring through
            // the system screen if needed, and then the storage permission.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (canShare) {
                    int messageId = 0;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String text = describeTrack(selectedItem);
                            // If the described text comes out empty, a listening_to message with
                            // the app name is shared instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            result = new Intent(Intent.ACTION_SEND);
                            result.setType("text/plain");
                            result.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }

                    if (result != null) {
                        startActivity(result);
                    } else {
                        if (messageId != 0) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 6:
                // Remembers the item and shows the progress dialog; its onPrepareDialog starts the
                // fetch for trackInfoItem.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        // progress dialog that fetches the track info
                        showDialog(3);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Download-then-play for a downloadable, non-live track. A PLAY intent carries the
            // track, the player type, the playlist id, the manager's prefs name, the title, and a
            // PendingIntent that reloads the playlist file, and it goes to the cache service with
            // the download. Each PendingIntent takes a fresh code from RequestCodes.next(). Extras
            // do not make PendingIntents distinct, so shared codes would let one replace another.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            int notifRequestCode = RequestCodes.next();

                            Playlist cachePlaylist = playlist;
                            String title = audioItem.title;

                            Intent autoPlayIntent = new Intent(
                                    "com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (cachePlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID",
                                        cachePlaylist.id);
                            }

                            autoPlayIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio134907_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio134907_PlaylistManager.buildLoadIntent(this,
                                    "Radio134907_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayPending = PendingIntent.getService(this,
                                    notifRequestCode, autoPlayIntent, 0);
                            if (autoPlayPending != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // true.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayPending);
                                } else {
                                    result = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    result.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                    result.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    result.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT",
                                            autoPlayPending);
                                    startService(result);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Queues a plain download with no auto-play, directly when bound and by intent
            // otherwise; live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                result = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                result.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                result.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(result);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Pause (16) and stop (17) apply only to the current track of a playlist the service
            // is playing; for any other row nothing is sent.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        result = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(result);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        result = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(result);
                    }
                }
                break;

            // Restart from the beginning. For the current track of the playing playlist the
            // service position is reset, and the cached progress goes to 0 in either case when a
            // cache service exists. The list is redrawn only if something changed.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Deletes the cached copy, by direct call when the cache service is bound and by a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            result = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            result.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                            startService(result);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        boolean cameFromNotification;
        boolean showTrackInfo;

        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134907_activity_title);
        // The control bar is a ViewStub replaced by radio_controls. setInflatedId(-1) keeps the
        // inflated layout's own id, and a failed inflation hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        showTrackInfo = false;
        // A restore reopens the track-info flow if the dialog was showing or a fetch was in flight
        // ("GettingTrackInfo"). The remaining fields rebuild the dialog text, the title and the
        // refresh-menu flags.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        cameFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            cameFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play at startup only happens on a genuinely fresh launch: never after recreation,
        // and never when opened from the playback notification.
        startupPlay = savedState == null && !cameFromNotification;

        // A load already running in the manager, for example from the previous instance before
        // rotation, is not started again; its broadcast will deliver the playlist. Only a fresh
        // start recomputes playlistExpandable, and the busy indicator returns while an expansion
        // is running.
        if (Radio134907_PlaylistManager.isLoading(this)) {
            if (savedState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio134907_track_types,
                                R.array.Radio134907_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio134907_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio134907_track_types,
                            R.array.Radio134907_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The manager gets a maximum cache age of 86400000 ms (24 hours). When a
                // track-info dialog is being restored, it gets 0 instead.
                long cacheAge = 0L;
                if (!showingTrackInfo) {
                    if (!showTrackInfo) {
                        cacheAge = 86400000L;
                    }
                }
                intent = new Intent(
                        "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio134907_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                        "Radio134907_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
                startService(intent);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, without the manager.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.folder = "Radio134907/radio_playlist_26";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Radio134907_track_files,
                        R.array.Radio134907_track_titles,
                        R.array.Radio134907_track_descriptions,
                        R.array.Radio134907_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colours derived from the toolbar theme; onToolbarSwatchReady may apply
        // others later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog;
        switch (id) {
            // track info
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling aborts the fetch and removes the cached dialog, so the next
                // showDialog(3) creates a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                alertDialog = progressDialog;
                break;

            default:
                alertDialog = super.onCreateDialog(id);
                break;
        }

        return alertDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String text;
        boolean handled;
        handled = false;
        switch (id) {
            // There is no jump-to-track behaviour here; this item only reports that there is no
            // current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Options-menu mode changes are silent: no message is passed, so no toast appears.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Share prefers the service's now-playing text, unless it is the no_track placeholder,
            // and appends the URI for remote items. Without a loaded service track it describes
            // the playlist's current item. If both are empty it shares a listening_to message with
            // the app name.
            case R.id.share:
                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text += current.uri;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        text = describeTrack(selectedItem);
                    }
                }

                String message = text;
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                handled = true;
                startActivity(intent);
                break;

            // Saves the scroll position first so refreshList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                loadPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the list position and track survive the process being killed in
        // the background.
        saveListState();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                AudioItem track = trackInfoItem;
                if (track != null) {
                    // Live streams use the metadata task unless their URI equals lastBadHtml, in
                    // which case empty metadata is shown at once. Either way the asset and stream
                    // paths below are skipped.
                    if (track.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(track.uri)) {
                            trackInfoItem = track;
                            Radio134907MetadataListener metadataListener = new Radio134907MetadataListener(this, track);
                            MetadataTask task = new MetadataTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                        return;
                    }
                    trackInfoItem = track;
                    Radio134907TrackInfoListener infoListener = new Radio134907TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetTrackInfoTask metaTask = new AssetTrackInfoTask(infoListener);
                        trackInfoTask = metaTask;
                        try {
                            String uriStr = track.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Radio134907/radio_playlist_26" and URI "a.mp3" open
                            // "Radio134907/radio_playlist_26/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uriStr = folder + "/" + uriStr;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uriStr);
                            metaTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio134907TrackInfoWithoutTags(this, track));
                            }
                        }
                    } else {
                        StreamInfoTask listenerTask = new StreamInfoTask(infoListener);
                        trackInfoTask = listenerTask;
                        listenerTask.execute(new String[]{track.uri});
                    }
                } else {
                    // Without an item, only the failure handler is posted.
                    if (handler != null) {
                        handler.post(new Radio134907TrackInfoFailure(this));
                    }
                }
                return;

            case 2:
                // Each of the artist, album, year, listener and description sections is hidden as
                // a whole when its text is null or empty. A missing title shows the
                // track_has_no_title string.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView tvTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitleText != null) {
                        tvTitleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (vArtistHeading != null) {
                            vArtistHeading.setVisibility(View.GONE);
                        }

                        if (vArtistLine != null) {
                            vArtistLine.setVisibility(View.GONE);
                        }

                        if (tvArtistText != null) {
                            tvArtistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vArtistHeading != null) {
                            vArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (vArtistLine != null) {
                            vArtistLine.setVisibility(View.VISIBLE);
                        }

                        if (tvArtistText != null) {
                            tvArtistText.setText(trackInfoArtist);
                            tvArtistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView tvAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (vAlbumHeading != null) {
                            vAlbumHeading.setVisibility(View.GONE);
                        }

                        if (vAlbumLine != null) {
                            vAlbumLine.setVisibility(View.GONE);
                        }

                        if (tvAlbumText != null) {
                            tvAlbumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vAlbumHeading != null) {
                            vAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (vAlbumLine != null) {
                            vAlbumLine.setVisibility(View.VISIBLE);
                        }

                        if (tvAlbumText != null) {
                            tvAlbumText.setText(trackInfoAlbum);
                            tvAlbumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View vYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView tvYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (vYearHeading != null) {
                            vYearHeading.setVisibility(View.GONE);
                        }

                        if (vYearLine != null) {
                            vYearLine.setVisibility(View.GONE);
                        }

                        if (tvYearText != null) {
                            tvYearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vYearHeading != null) {
                            vYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (vYearLine != null) {
                            vYearLine.setVisibility(View.VISIBLE);
                        }

                        if (tvYearText != null) {
                            tvYearText.setText(trackInfoYear);
                            tvYearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View vShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (vShoutcastHeading != null) {
                            vShoutcastHeading.setVisibility(View.GONE);
                        }

                        if (vShoutcastLine != null) {
                            vShoutcastLine.setVisibility(View.GONE);
                        }

                        if (tvShoutcastText != null) {
                            tvShoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vShoutcastHeading != null) {
                            vShoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (vShoutcastLine != null) {
                            vShoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (tvShoutcastText != null) {
                            tvShoutcastText.setText(trackInfoShoutcast);
                            tvShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View vDescriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View vDescriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView tvDescriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (vDescriptionHeading != null) {
                            vDescriptionHeading.setVisibility(View.GONE);
                        }

                        if (vDescriptionLine != null) {
                            vDescriptionLine.setVisibility(View.GONE);
                        }

                        if (tvDescriptionText != null) {
                            tvDescriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (vDescriptionHeading != null) {
                            vDescriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (vDescriptionLine != null) {
                            vDescriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (tvDescriptionText != null) {
                            tvDescriptionText.setText(trackInfoDescription);
                            tvDescriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the content
                                // height is known; scrolling earlier would clamp to zero.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones setSoundWithPermission used. The parked ringtoneType field
        // holds the track index. Only a first-entry grant proceeds, and every outcome clears the
        // parked request, including codes handed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        ringtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for manager-loaded playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An in-flight fetch is saved as its item so onCreate can reopen the progress dialog. The
        // scroll offset is captured only while the info dialog and its view exist; otherwise the
        // last stored value is written.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter =
                    new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            intentFilter =
                    new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio134907_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int brightColor, int textColor) {
        if (brightColor != -1) {
            toolbarColor = brightColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts sent back by the ringtone
     * service.
     */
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

    /**
     * Turns player broadcasts into UI updates, but ignores them all unless the service is playing
     * this activity's playlist, so another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on null
                // or unknown names.
                String stateStr = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateStr)) {
                    case Stopped:
                        // Stopped resets the seek bar and time and shows Play. It ends any
                        // blinking and forces the time visible, and blanks the title unless the
                        // no_track placeholder is showing.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing already shows the new title and the Pause button before audio
                    // starts, and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last time but makes it blink, which Playing, Preparing and
                    // Stopped end.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // Every state change redraws the list so per-row play indicators match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Position broadcasts carry the position in SEEK_POSITION, defaulting to 0 and
                // formatted the same way as the progress loop.
                if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                    int seekPosition;
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                        String current = TimeFormatter.format(seekPosition);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(current);
                    } else {
                        seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                        String current = TimeFormatter.format(seekPosition);
                        setCurrentTime(current);
                    }
                } else {
                    if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String textString = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                        // An empty text shows the no_track placeholder. While stopped, a real text
                        // becomes blank unless the placeholder is already showing, matching the
                        // Stopped branch.
                        if (textString == null || textString.length() == 0) {
                            textString = getString(R.string.no_track);
                        } else if (audioService != null) {
                            PlaybackState state = audioService.getState();
                            if (state == PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        textString = "";
                                    }
                                }
                            }
                        }

                        setTrackTitle(textString);
                    } else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                            && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                        String errorText =
                                intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                        if (errorText != null) {
                            setTrackTitle(errorText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the manager's results, swaps in the delivered playlist from its static slot, and
     * keeps the service and busy indicator in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist sPlaylist;
            String action = intent.getAction();
            RepeatMode repeat;
            ShuffleMode shuffle;
            boolean playing;
            if ("com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new list goes to the service only
                // if the service has no playlist or was playing the old one.
                if (audioService != null) {
                    sPlaylist = audioService.getPlaylist();
                    playing = sPlaylist == null || sPlaylist.matches(playlist);
                } else {
                    playing = false;
                }

                // A loaded playlist always starts with repeat OFF and the default shuffle mode,
                // whatever was saved before.
                repeat = RepeatMode.OFF;
                shuffle = getPlaylistMode();
                Playlist loaded = Radio134907_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Carries the playing index and state over, redraws the list, and then writes
                    // the playlist back through the manager.
                    adoptServicePlaylistState(playlist);
                    refreshList();
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // Repeats the paused-blink check from onServiceConnected, because the
                    // service's playlist may only now match this one.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // When no stored playlist is available, the playlist is rebuilt by expanding
                    // the resources instead.
                    loadPlaylistFromResources();
                } else {
                    if ("com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        // Same hand-over as PLAYLIST_LOADED but without saving, since the EXPAND
                        // request already asked the manager to save; the busy indicator always
                        // ends here.
                        if (audioService != null) {
                            sPlaylist = audioService.getPlaylist();
                            playing = sPlaylist == null || sPlaylist.matches(playlist);
                        } else {
                            playing = false;
                        }

                        repeat = RepeatMode.OFF;
                        shuffle = getPlaylistMode();
                        Playlist expanded = Radio134907_PlaylistManager.getLastPlaylist();
                        if (expanded != null) {
                            playlist = expanded;
                            playlist.repeatMode = repeat;
                            playlist.shuffleMode = shuffle;
                            adoptServicePlaylistState(playlist);
                            refreshList();
                            if (playing) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        hideRefreshAction();
                    } else if (!"com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action)
                            && "com.mivorio.dev516441.app520548.Radio134907.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                        String statusString =
                                intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra must name a PlaylistStatus constant, or valueOf
                            // throws. Only ERROR_EXPANDING changes the UI, by ending the busy
                            // indicator.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
        }
    }

    /**
     * Reconciles the cache service's records for this playlist with files on disk and with live
     * playback, on a worker thread. It reads activity's fields, so activity must be assigned
     * before execute(). It returns Boolean true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134907 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed, playingThisPlaylist, cacheFlag, cacheShouldExist;
            int count, i;
            String mediaUri;
            changed = false;
            // Without a playlist and a cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.
                            matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the placeholder AudioItem.empty() stands
                    // in. isPlayingItem is only acted on together with playingThisPlaylist, so
                    // that case marks nothing as current.
                    AudioItem playingItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            mediaUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (activity.cacheService.isTracked(mediaUri)) {
                                CacheItem cacheItem;
                                cacheItem = activity.cacheService.getItem(mediaUri);
                                // A record in DOWNLOADED state that is not yet flagged as cached
                                // is confirmed only if caching is on and its file exists;
                                // otherwise it drops to NONE. Records in other states are left
                                // alone here.
                                if (!cacheItem.cached) {
                                    CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheState.DOWNLOADED) {
                                        cacheFlag = keepCached &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.
                                                        getFilePath(cacheItem.fileName)).exists();
                                        if (cacheFlag) {
                                            activity.cacheService.setItemFlag(mediaUri, true);
                                        } else {
                                            activity.cacheService.setItemState(mediaUri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    // A record flagged as cached loses the flag when caching is
                                    // off or its file has gone. For example, fileName "x" with no
                                    // file at getFilePath("x") clears the flag and sets changed.
                                    cacheShouldExist = keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheShouldExist) {
                                        activity.cacheService.setItemFlag(mediaUri, false);
                                        changed = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;
                                if (downloadQueued &&
                                        (cacheState == CacheState.QUEUED)) {
                                    // Here the flag means skip queueing: non-downloadable items
                                    // and live streams are never queued for auto-download.
                                    cacheShouldExist = !item.isDownloadable() || item.type.isLiveStream();

                                    if (!cacheShouldExist) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A record left in PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is demoted to
                                    // STOPPED.
                                    if (cacheState == CacheState.PLAYING ||
                                            cacheState == CacheState.STREAMING) {
                                        if (!playingThisPlaylist ||
                                                !isPlayingItem) {
                                            activity.cacheService.setItemState(mediaUri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the record unchanged.
                            if (playingThisPlaylist &&
                                    isPlayingItem) {
                                boolean isPlaying =
                                        activity.audioService.isPlaying();
                                boolean isPaused = false;
                                if (!isPlaying) {
                                    isPaused = activity.audioService.isPaused();
                                }
                                CacheState cacheState;
                                if (isPlaying) {
                                    boolean isStreaming =
                                            activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        cacheState = CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemState(mediaUri, cacheState);
                                    changed = true;
                                } else if (isPaused) {
                                    cacheState = CacheState.PAUSED;
                                    activity.cacheService.setItemState(mediaUri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playback states are
                    // neither set nor demoted.
                    count = activity.playlist.size();
                    for (i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            mediaUri = item.uri;
                            if (activity.cacheService.isTracked(mediaUri)) {
                                CacheItem cacheItem;
                                cacheItem = activity.cacheService.getItem(mediaUri);
                                if (!cacheItem.cached) {
                                    CacheState cacheState = cacheItem.state;
                                    if (cacheState != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    cacheShouldExist = keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getFilePath(cacheItem.fileName)).exists();
                                    if (cacheShouldExist) {
                                        activity.cacheService.setItemFlag(mediaUri, true);
                                    } else {
                                        activity.cacheService.setItemState(mediaUri, CacheState.NONE);
                                    }
                                    changed = true;
                                } else {
                                    cacheShouldExist = keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getFilePath(cacheItem.fileName)).exists();
                                    if (cacheShouldExist) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(mediaUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
            return;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            if (isCancelled()) {
                return;
            }

            Boolean itemsChanged = (Boolean) changed;
            if (itemsChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


}
