/*
 * Drives a screen that lists one playlist of audio tracks and controls playback through a bound
 * AudioService. It builds the playlist from resource arrays, or has Radio134929_PlaylistManager
 * load or expand it, and shows it in a RecyclerView. Play, pause, stop, skip and mode commands
 * reach the service as intents with action strings. The service is bound in onStart and unbound in
 * onStop, and three local broadcast receivers registered in onStart carry playback state,
 * now-playing text and playlist-manager results back to the controls and the list. Context-menu
 * actions open track-info dialogs, set a track as a system sound after a write-settings and
 * storage permission chain, share a track, or drive the audio cache.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so list rows and buttons both end up in playTrack, onClick or
 * onContextItemSelected. The playlist field is shared with the service: when the two match, the
 * activity adopts or pushes the same instance and sets the service's playerType to 3 each time.
 */
public class Radio134929 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Text shown by the track-info dialog (id 2). showTrackInfo fills these fields,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation, so an open dialog comes back with the same contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's ScrollView. onSaveInstanceState captures it while the dialog
     * is showing, and onPrepareDialog reapplies it after setting the description. showTrackInfo
     * resets it to 0 for every newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Track whose info lookup is in progress. The context menu sets it before showDialog(3), and
     * it is cleared when results arrive, when the lookup is cancelled or fails, and in onDestroy.
     * It is parcelled on save, so a recreated activity counts the lookup as still running.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it. showTrackInfo drops the reference as soon as a result comes in.
     */
    TrackInfoTask currentTrackTask;
    /**
     * Uri that isNewHtml compares against. A live stream whose uri equals it skips the metadata
     * request and shows empty metadata instead. Saved and restored under its own bundle key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open. The dialog's OK and cancel listeners clear
     * it. When it is restored as true, onCreate asks for a playlist max age of 0 instead of one
     * day.
     */
    boolean showingTrackInfo;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed and reset
     * to false at the first moment both a playlist and a bound service are available.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand, rather than one built directly from the arrays. It also gates saving in onStop and
     * the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true only along
     * with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh progress that came before the menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled on every show by
     * onPrepareDialog.
     */
    private View trackInfoView;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * update dialogs on the UI thread even when a lookup finishes elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 when there is none. It takes
     * precedence over autoPlayOnStart and is reset to -1 after one attempt, whether or not
     * playback started.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled;
    /**
     * Shared by all instances and created once in the static initializer at the end of the class;
     * isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private CacheConnectionTask pendingCacheService;
    /**
     * Stays null until cacheConnection connects. Each context-menu cache action checks it and,
     * except for cancel, falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyThemeColor
     * replaces it with an explicit color or one taken from the toolbar theme.
     */
    private int controlColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private TextView trackTitleView;

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A remote item then gets a space and its uri appended. Without
     * a title, only the uri is used. The result is always passed through the listening_to format
     * string, so a null item still yields that string with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Adds the parenthesised suffix only when at least one field is present, joining
                // the present fields with commas in artist, album, year order. Example: only album
                // "B" gives " (B)", and album "B" with year "2001" gives " (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) text = text + ", " + album;
                        if (hasYear) text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) text = text + ", " + year;
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // Only remote items get their uri added. The length check avoids a leading space,
                // although the text always holds the title at this point.
                if (item.isRemote()) {
                    if (text.length() > 0) text = text + " ";
                    text = text + item.uri;
                }
            } else {
                // A missing title falls back to the raw uri. If the uri is also null or empty, the
                // text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private String statusText;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, and -1 for none. It
     * is also passed as the requestCode to requestPermissions, so onRequestPermissionsResult can
     * tell which sound to set.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting on a permission, or -1. It is read back in
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPermissionRequest = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of the shown
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Runs the hand-off between this screen and the playback service whenever the bind completes.
     * It takes the service's playlist if it matches this screen's, or gives the service this
     * playlist if it has none, and then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the binder's serviceRef, and each later use below
            // checks audioService for null first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // If the service is paused on this playlist, the time display starts blinking right
            // away, as it does on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist,
                // with player type 3 and auto-start turned off, without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When both describe the same playlist, the activity switches to the service's
                    // instance and rebinds the adapter. From then on, current index and modes
                    // changed by either side are shared.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // idle is true when the service is stopped, or when it is paused on another
                // playlist, because && binds before ||. Example: paused on this same playlist
                // gives false, so auto-play does not restart a track the user only paused.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both flags are
                // cleared after the check, even when idle was false, so auto-play is tried only
                // once.
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it makes the service use its shared cache file and calls mergeAndDelete with this
     * screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134929_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops pendingCacheService.
            pendingCacheService = null;
        }
    };

    private Radio134929.CacheSyncTask cacheSyncTask;
    /**
     * Each run flips currentTimeView between VISIBLE and INVISIBLE, which makes the time blink
     * while playback is paused. The callers that stop the blinker set the view back to VISIBLE, so
     * it never stays hidden.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Shows the playback position once a second. The task reposts itself only while the service
     * reports isPlaying, so the loop ends by itself on pause or stop, and onStop also removes it
     * from both host views. A position of -1 is shown as 0:00.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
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
                    // The task is reposted on the view that ran this branch: the seek bar here, or
                    // the time view below. onStop removes it from both.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressTask, 1000L);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressTask, 1000L);
                }
            }
        }
    };

    /**
     * Sets one sound type for one track once external storage can be written. It records the
     * pending type and index, then shows a rationale dialog, requests the permission directly, or
     * acts at once if the permission is already granted. Without the permission, the outcome
     * arrives later in onRequestPermissionsResult.
     */
    private void requestStoragePermissionFor(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionRequest = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user presses OK.
            // The pending type is passed as the request code, so the result handler knows which
            // sound was meant.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio134929.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            // Cancel, or any other button, drops the pending request so a later
                            // permission result does not act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                });
                return;
            }
            // No rationale is needed: request straight away, using type (1, 2 or 3) as the request
            // code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // The permission is already granted: map the menu type to the RingtoneManager constant and
        // set the sound immediately.
        switch (type) {
            case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        // The request was handled in this call, so the pending state is cleared here and not in a
        // callback.
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * Used when the app may not yet write system settings. It records the pending request and,
     * after OK, opens the system screen where the user can allow this package to modify settings.
     * onActivityResult with code 50 then checks again and continues with
     * requestStoragePermissionFor.
     */
    private void requestWriteSettingsFor(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionRequest = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        });
    }

    /**
     * Called when a track-info lookup ends, with metadata or without it. It drops the task
     * references at once, then posts to the main thread to build the dialog text, replace the
     * progress dialog (3) with the info dialog (2), and mark it showing.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        currentTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem trackItem = item;
            final TrackMetadata trackMetadata = metadata;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio134929.this.removeDialog(3);
                    // Compared by reference: the shared TrackMetadata.empty() instance, like null,
                    // means there are no stream statistics.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String lf = System.getProperty("line.separator");
                        // With a song title from the metadata, the dialog title becomes the item
                        // title, a blank line, then the song title. Otherwise only the item title
                        // is used.
                        trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ?
                                trackItem.title + lf + lf + trackMetadata.getSongTitle() :
                                trackItem.title;
                        // Builds five lines: online or offline by a nonzero status, current and
                        // unique listeners, peak, maximum, and bitrate, joined by the platform
                        // line separator.
                        trackInfoShoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never supplies artist, album or year. Blanking them makes
                    // onPrepareDialog hide those sections instead of showing values left from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be assigned before showDialog, because onPrepareDialog case
                    // 2 reads them during this call.
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be a different object. The mode is stored by name under PLAYLIST_MODE. A toast appears only
     * when a message is given, so menu calls pass null and change it silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode and the
     * preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping playback continuous. If the
     * service already holds a different but matching playlist, the current index is moved over to
     * the new one. The playback state is copied across. Finally the service switches to the loaded
     * playlist with player type 3.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The index is carried over only when the service's playlist differs from the
                // activity's. A service playing an unrelated playlist makes the method return
                // early, so that playback is left alone.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // If the service's index is -1, or points at an item other than the one
                    // playing, the playing item is searched for in the loaded playlist, first by
                    // identity and then by uri. Example: after a reload, the playing item has a
                    // new object but the same uri, so indexOfUri finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index as it is.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist copies the service's state, so controls and rows drawn from
                // it agree with what is actually playing.
                loaded.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, in which case nothing is
            // carried over.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     * Dismissing the dialog in other ways goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing state counts only when the service is on this screen's playlist, so playback
     * elsewhere still shows Play here. Exactly one of the play and pause buttons is visible. Both
     * buttons are looked up lazily in case they were not found earlier.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
    }

    /**
     * Accent index from AppInfo.getAccentColor, read once in onCreate; it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int appThemeIndex = -1;

    /**
     * True for any non-null uri other than lastBadHtml. With lastBadHtml null, every non-null uri
     * counts as new.
     */
    private boolean isNewHtml(String uri) { return uri != null && !uri.equals(lastBadHtml); }

    /**
     * Checks each condition in order and shows a long toast for the first one that fails: storage
     * not mounted, no playlist, bad index, live stream, or a ringtone on a device without
     * telephony. Otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need a phone radio. Notification and alarm sounds are
                        // still set on devices without telephony.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found lazily, because it is inflated from a ViewStub in onCreate and may
     * not exist before then.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Tints the playback controls and text. -1 means the color is taken from the toolbar theme's
     * text color, and if that theme attribute is missing, the previous controlColor stays.
     * accentColor is then set to the theme's secondary color based on controlColor, or to
     * controlColor itself when there is no toolbar theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                controlColor = color;
            }
        } else controlColor = color;
        // accentColor starts equal to controlColor and is replaced only when the toolbar theme
        // attribute resolves.
        accentColor = controlColor;
        int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio134929.this, toolbarThemeRes), controlColor);
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor(controlColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(controlColor);
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Makes the service play one track of this playlist. The current index is set first, so the
     * playlist handed to the service already points at the track. The play intent also carries the
     * index as TRACK_INDEX. Nothing is sent when the adapter has no item at index or the service
     * is not bound.
     */
    private void playTrack(int index) {
        AudioItem track = null;
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) track = adapter.getItem(index);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next updateNowPlaying call set the title again,
            // since it only does so when trackTitleView is null.
            trackTitleView = null;
            // When no connection is established yet, the same intent is bound, and
            // onServiceConnected refreshes the display once the bind completes.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else updateNowPlaying();
        }
    }

    /**
     * statusText keeps the shown title for onSaveInstanceState and for the no_track checks in the
     * receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Gives the display name for the toasts in setAsSound. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static String fireAnalyticsEvent() { return "Radio".toLowerCase() + "_event"; }
    private int displayRotation = -1;

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to Radio134929_playlist.json. A template playlist carrying folder, source, current shuffle
     * mode, repeat OFF and this class name as id is stored with setCurrentPlaylist before the
     * EXPAND intent is sent. The refresh progress stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio134929_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio134929/radio_playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio134929_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134929_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134929_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134929_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134929_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134929_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved position. If the service is already bound, it runs the same one-time
     * auto-play as onServiceConnected: AutoPlayTrack first, otherwise track 0 for a fresh launch,
     * in both cases only when the service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio134929));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing to reset, so the method returns
                // before clearing the flag.
                if (!autoPlayOnStart) return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. The list position and playback
     * state go to getPreferences, the activity's own file, instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode retVal = Playlist.ShuffleMode.SEQUENTIAL;
        if (retVal == null) {
            if (playlist != null) retVal = playlist.shuffleMode;
            else if (audioService != null) retVal = audioService.getShuffleMode();
            else retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retVal;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing has been saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Null until the menu has been built with a refresh item, and reset to null when that item is
     * removed. showRefreshMenu and hideRefreshMenu check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index. Nothing is written before the layout
     * manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise true when the service's
     * playlist matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean retVal = false;
        if (audioService != null && playlist != null)
            retVal = playlist.matches(audioService.getPlaylist());
        return retVal;
    }

    /**
     * Before API 23 (M), writing system settings is not a per-app toggle, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony. A missing TelephonyManager is treated as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows progress by expanding the refresh action view. If the menu is not built yet, the
     * request is kept in startProgressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred request, so a menu built later does not start the progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Updates the title, time and buttons only while the service plays this playlist. The title is
     * set only when trackTitleView is null, which is the case after playTrack or onStop cleared
     * it. While playing, the one-second progress loop is restarted.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one progress loop running, however
                    // often this method is called.
                    currentTimeView.removeCallbacks(progressTask);
                    currentTimeView.postDelayed(progressTask, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Stores the playlist with setCurrentPlaylist, then asks the manager service to SAVE it to the
     * same file name the LOAD request reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.action.SAVE", null,
                this, Radio134929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134929_playlist.json");
        Radio134929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            fireAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes each action as the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the track index as the item id. onContextItemSelected decodes both. Nothing is added
     * when the index is not valid for the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, the same rule setAsSound enforces.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen started by requestWriteSettingsFor. If the permission
     * is now held and a request is pending, it continues to the storage-permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionRequest != -1) {
                    requestStoragePermissionFor(pendingPermissionType, pendingPermissionRequest);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends each button as an intent to the service. Prev and next go through the service only
     * while it plays this playlist; otherwise they just move this playlist's index and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service first, so pressing Play
                        // takes over from another playlist. The index sent is the playlist's
                        // current one, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        fireAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Without playback here, moving the index only marks a different row and does not
                // start playing.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE and shows a confirmation toast. Without a
                // playlist, getPlaylistMode supplies the current value.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffle = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
                // missing playlist or mode counts as OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is a track index and the group id an action, set up by onCreateTrackContextMenu
     * or the adapter. Groups handled here return true. Unknown groups, and an id of -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = false;
        final int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            AudioItem track = null;
            switch (groupId) {
                // The sound groups check their enable flag again. On API 23 and later without
                // write-settings access, the settings screen is shown first; otherwise the flow
                // goes straight to the storage permission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) requestStoragePermissionFor(1, id);
                        else requestWriteSettingsFor(1, id);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) requestStoragePermissionFor(2, id);
                        else requestWriteSettingsFor(2, id);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) requestStoragePermissionFor(3, id);
                        else requestWriteSettingsFor(3, id);
                    }
                    break;
                // Shares the track's describeTrack text as plain text. Without a playlist or item,
                // only an error toast appears and no chooser opens.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            track = playlist.getItem(id);
                            if (track != null) {
                                String text = describeTrack(track);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                // Opens the progress dialog; onPrepareDialog starts the lookup for
                // pendingTrackItem when it shows.
                case 6:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for cacheable, non-live tracks. A PLAY intent for this track
                // and playlist is wrapped in a PendingIntent for the cache service to fire after
                // the download. It also carries a second PendingIntent that reloads the playlist
                // from its json file. Each PendingIntent gets its own RequestCodes.next value, so
                // the two do not collide.
                case 11:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = track.title;
                            Intent play = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
                                    null, this, AudioService.class);
                            play.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", id);
                            play.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (list != null) play.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", list.id);
                            play.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134929_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                play.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                            Intent loadIntent = Radio134929_PlaylistManager.createLoadIntent(this, "Radio134929_playlist.json");
                            play.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pend = PendingIntent.getService(this, requestCode, play, 0);
                            if (pend != null) {
                                // Called directly when the cache service is bound; otherwise the
                                // same request goes out as a DOWNLOAD intent with autoplay set and
                                // the PendingIntent attached.
                                if (audioCacheService != null) audioCacheService.download(track.uri, false, true, pend);
                                else {
                                    Intent download = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                    download.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pend);
                                    startService(download);
                                }
                                fireAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, using the direct call or a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(track.uri);
                            } else {
                                Intent download = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                download.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(id);
                        if (track != null)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    fireAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the service is on this playlist and the chosen row is its
                // current track, so pausing from another row has no effect.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean canControl = playlist.matches(audioService.getPlaylist());
                        if (canControl) canControl = playlist.isCurrentIndex(id);
                        if (canControl) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                // Same guard as pause: stop is sent only for this playlist's current track.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean canControl = playlist.matches(audioService.getPlaylist());
                        if (canControl) canControl = playlist.isCurrentIndex(id);
                        if (canControl) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                // Resets the saved position. On the current track it also resets the service's
                // position; on any other row only the cached progress is set to 0, which needs the
                // bound cache service. Rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean canControl = playlist.matches(audioService.getPlaylist());
                        if (canControl) canControl = playlist.isCurrentIndex(id);
                        if (canControl) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getUri(id), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, using a DELETE intent when the cache service is not
                // bound.
                case 19:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if (track != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(track.uri);
                            else {
                                Intent delete = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                // Returned directly, so unknown groups skip the retVal = true that follows the
                // switch.
                default:
                    return super.onContextItemSelected(item);
            }
            retVal = true;
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the view, restores saved state, and starts getting the playlist. Binding to the
        // service waits for onStart, so any auto-play decided here runs later, in
        // onServiceConnected or refreshPlaylistView.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134929_activity_title);

        // Inflates the radio controls into the stub. With NO_ID, the inflated layout keeps its own
        // root id. The buttons are looked up only after inflation.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) vs.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Used without a null check, so the audio_main layout has to contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeIndex == -1) appThemeIndex = AppInfo.getAccentColor(this);

        // Restore state information
        boolean gettingTrackInfo = false;
        // Saved state is present only on recreation. A pending lookup item also counts as track
        // info in progress, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service has reported anything.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // True only for a fresh launch. Example: opening from the launcher gives true; recreation
        // after rotation, or a launch with fromNotification true, gives false.
        autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

        // Unless the manager is already loading, an expandable playlist is requested from it with
        // LOAD, and the reply comes through PlaylistManagerReceiver. Otherwise the static playlist
        // is built here and shown immediately.
        if (!Radio134929_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134929_track_types, R.array.Radio134929_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally 24 * 60 * 60 * 1000 = 86,400,000 ms. It becomes 0 when track info was
                // showing or being fetched before recreation.
                long ageInMillis = (!showingTrackInfo && !gettingTrackInfo) ? (24 * 60 * 60 * 1000) : 0;
                Intent load = new Intent("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.action.LOAD", null,
                        this, Radio134929_PlaylistManager.class);
                load.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134929_playlist.json");
                load.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
                startService(load);
            } else {
                // Load static playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio134929/radio_playlist_38";
                // Builds items from four parallel resource arrays (files, titles, descriptions,
                // types), using the same settings as the loadPlaylist template.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio134929_track_files,
                        R.array.Radio134929_track_titles,
                        R.array.Radio134929_track_descriptions,
                        R.array.Radio134929_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // On a new instance the service is not bound yet, so this only fills the list; any
                // auto-play happens in onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running. A fresh create recomputes the flags, while a recreation
            // keeps the restored ones, and the progress is shown again if expansion is in
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio134929_track_types, R.array.Radio134929_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio134929_PlaylistManager.isExpanding(this)) showRefreshMenu();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Applies the toolbar-theme colors until onToolbarSwatchReady supplies better ones.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface d, int which) {
                    // Both closing paths clear the flag, so a later save does not record the
                    // dialog as open.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface d) {
                    showingTrackInfo = false;
                }
            }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                retVal = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // The cancel listener stops the running lookup and removes the dialog, so
                        // the next showDialog(3) builds a fresh one and onPrepareDialog starts a
                        // new lookup. A cancel with no task leaves the dialog cached.
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                retVal = super.onCreateDialog(id);
                break;
        }
        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show share button only if enabled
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
        if (needRefreshAction) {
            // Stored so that showRefreshMenu and hideRefreshMenu can expand and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, so it cannot reach a destroyed activity. The
        // service reference is dropped as well.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Builds share text from the service's now-playing text when it has a track and the
            // text is not no_track, adding the uri for remote items. Otherwise it describes the
            // playlist's current item. As a last resort, the app name is put into listening_to.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) text = text + " ";
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeTrack(playlist.getCurrentItem());
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before reloading, so restoreListScroll can return
                // to it when the expanded playlist arrives.
                saveListState();
                loadPlaylist();
                fireAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean configChanging;

    @Override
    public void onPause() {
        super.onPause();
        // Save list position
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                AudioItem requested = pendingTrackItem;
                if (requested != null) {
                    // A live stream whose uri is lastBadHtml skips the request and goes straight
                    // to the info dialog with empty metadata.
                    if (requested.type.isLiveStream()) {
                        // Ask shoutcast service for current info.
                        if (isNewHtml(requested.uri)) {
                            pendingTrackItem = requested;
                            Radio134929MetadataListener listener = new Radio134929MetadataListener(this, requested);
                            MetadataTask task = new MetadataTask(listener);
                            currentTrackTask = task;
                            task.execute(new String[] { requested.uri });
                        } else {
                            showTrackInfo(requested, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = requested;
                        Radio134929TrackInfoListener listener = new Radio134929TrackInfoListener(this, requested);
                        if (requested.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            currentTrackTask = task;
                            try {
                                // Asset uris are relative to the playlist folder. Example: folder
                                // "Radio134929/radio_playlist_38" and uri "a.mp3" open
                                // "Radio134929/radio_playlist_38/a.mp3". An empty or null folder
                                // uses the uri unchanged.
                                String assetPath = requested.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;
                                AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio134929TrackInfoWithoutTags(this, requested));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTrackTask = task;
                            task.execute(new String[] { requested.uri });
                        }
                    }
                } else {
                    // With no pending item, for example after a recreation that lost it, a failure
                    // runnable is posted instead of a lookup.
                    if (handler != null) {
                        handler.post(new Radio134929TrackInfoFailure(this));
                    }
                }
                break;
            }
            case 2:
                // Filled only while the dialog should be showing and its view exists. Each section
                // shows or hides its heading, divider and text together.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is shown as the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The same pattern repeats for each section: a non-empty value shows heading,
                    // line and text, and an empty or null value hides all three with GONE, so no
                    // empty header is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // This text holds the multi-line listener and bitrate summary built in
                    // showTrackInfo; it is empty for non-stream tracks.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out. A scrollTo applied before layout would be limited by the
                            // old content height.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for the expandable playlist variant.
        if (playlistExpandable) AdManager.refresh();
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save state information
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 3 are delivered with the bind intent.
            Intent bindIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls up to date at once when the service is still bound from before.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio134929_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from audio service
        if (serviceBound) {
            // unbindService is called only when a bind has completed, and the flags are cleared so
            // onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressTask);
        if (seekBar != null) seekBar.removeCallbacks(progressTask);
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress, which also clears any deferred request.
        hideRefreshMenu();
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int controlColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) controlView.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. Loaded or expanded playlists replace the shown one, are
     * synced into the service and redrawn. A missing saved playlist leads to a fresh expand, and
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service follows the new playlist
                // only if it had none or was on the old one.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // A loaded playlist always gets repeat OFF and the current shuffle mode, whatever
                // it held when saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio134929_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters. The service's current index is carried over first. Then the
                    // list is redrawn, which may auto-play. The result is saved, and the playlist
                    // is pushed to the service if it was following.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from resources with an
                // expand.
                loadPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without a save here, since the expand request asked
                // the manager to save. The refresh progress is always hidden afterwards.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio134929_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            } else if ("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.Radio134929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, collapsing the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts about another screen's playlist are ignored entirely, so this screen's
         * controls only react to playback of its own playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title and the pause button, stops any
                    // blinking with the time left visible, and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets progress and buttons and stops blinking. It blanks the title
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused shows Play and makes the time blink until another state arrives.
                    case Paused:
                        updateControls(false);
                        if (blinkTask != null) blinkTask.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, since they reflect playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is shown as 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text is shown as no_track. While the service is stopped, a
                // real text is blanked unless the title already shows no_track, so a stopped
                // player does not show a stale track name.
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                // Errors replace the title text and leave the controls unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs in the background to bring the cache service's per-track flags and states in line with
     * the files on disk and with the service's playback. It returns whether anything changed, so
     * onPostExecute redraws the list only then. It reads the activity through the host field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio134929 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean downloadNext = CacheSettings.isAutoDownloadEnabled();
                // With the service bound, the pass also corrects the playing, streaming and paused
                // states; the else branch below only checks file flags.
                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.matches(host.audioService.getPlaylist());
                    // On another playlist, playItem is the empty item, so no track counts as
                    // current and every leftover PLAYING or STREAMING mark becomes STOPPED.
                    AudioItem playItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = host.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each track, so onStop's cancel(true) ends
                        // the loop at the next item.
                        if (isCancelled()) break;
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(playItem);
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem item = host.audioCacheService.getItem(uri);
                                // A track flagged as cached loses the flag when caching is
                                // disabled, the file name is empty, or the file no longer exists.
                                if (item.cached) {
                                    boolean cacheExists = useCache && host.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(host.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (!cacheExists) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED track that is not flagged gets the flag if its
                                    // file exists; otherwise its state goes back to NONE.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = useCache && host.audioCacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0 &&
                                                new File(host.audioCacheService.getFilePath(item.fileName)).exists();
                                        if (cacheExists) host.audioCacheService.setItemFlag(uri, true);
                                        else host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, QUEUED tracks are queued again when they
                                // are downloadable and not live streams.
                                if (downloadNext && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        host.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // current one becomes STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Make sure the current playing or paused state is set as it should be
                            if (samePlaylist && isCurrent) {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused. In those cases changed is set even if
                                // the state already matched.
                                if (host.audioService.isPlaying()) {
                                    host.audioCacheService.setItemState(
                                            uri, host.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Make sure item flags are set
                    final int size = host.playlist.size();
                    // Without the service, only the cached-flag and DOWNLOADED checks from above
                    // are run.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem item = host.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    boolean cacheExists = useCache && host.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(host.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (!cacheExists) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = useCache && host.audioCacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0 &&
                                                new File(host.audioCacheService.getFilePath(item.fileName)).exists();
                                        if (cacheExists) host.audioCacheService.setItemFlag(uri, true);
                                        else host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to Boolean for onPostExecute, which unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even if it changed states before stopping.
            if (!this.isCancelled()) {
                if (changed.booleanValue()) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    static {
        // Runs once when the class loads; every instance shares this ParentChecker.
        enabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }
}
