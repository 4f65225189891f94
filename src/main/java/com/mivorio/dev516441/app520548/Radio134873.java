/*
 * Runs the radio playlist screen: it lists the tracks in a RecyclerView, plays them through a
 * bound AudioService, and keeps its play, pause, title and elapsed-time controls in step with
 * local broadcasts from that service. The playlist is either built at once from resource arrays or
 * loaded and expanded by Radio134873_PlaylistManager, whose broadcasts hand back the finished
 * list. A per-track context menu starts track-info lookups shown in managed dialogs, sets
 * ringtone, notification or alarm sounds after two permission steps, shares track text and drives
 * cache actions. State shared by these paths, such as playlist, audioService, pendingTrackItem and
 * the pending ringtone pair, is kept in fields, and much of it is saved and restored with the
 * instance state.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, which is why updateRecyclerView passes this three
 * times to the adapter constructor.
 */
public class Radio134873 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * The three receiver fields double as "registered" markers: onStart registers a receiver only
     * while its field is null, and onStop unregisters it and sets the field back to null, so a
     * receiver is never registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled from the binder in playbackConnection and cleared in onDestroy; it stays null until
     * the first bind completes, so nearly every control path checks it before forwarding an action
     * to the service.
     */
    private AudioService audioService;
    /**
     * Assigned only by cacheConnection; menu groups 11, 12 and 19 fall back to starting
     * AudioCacheService with an explicit intent when this is still null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheConnectionTask serviceHelper;
    private CacheUpdateTask cacheUpdateTask;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text given to setTrackTitle; it is saved under "StatusText", restored in onCreate, and
     * compared with the no_track string to decide whether a Stopped broadcast blanks the title.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its child views
     * and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields are the content of dialog 2: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they survive recreation through the saved
     * bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog for dialog 3 starts the lookup from it, and it is saved as a
     * parcelable so a lookup in progress is known after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy call
     * cancel(true) on it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri equal to this value makes isNewHtml return false, so the metadata fetch is
     * skipped and only the title is shown; volatile makes a write from any thread visible to the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet set; onCreate fills it once, and it is later passed to AppInfo.getAppName
     * to build the share fallback text.
     */
    int appIconRes = -1;
    /**
     * Pending ringtone request: type is 1, 2 or 3 (ringtone, notification, alarm) and track is a
     * playlist index, with -1 meaning none; both survive the permission dialogs and system
     * settings screen so the result handlers know what to set, and every ending path resets them
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for each later message.
     */
    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarting marks that a bind has been
     * requested; onStart binds only when both are false, so a second bind is not issued while one
     * is already pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable consults
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True when the playlist goes through Radio134873_PlaylistManager (load, expand, save) instead
     * of being built directly from resources; it also decides whether onStop saves the playlist
     * and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Each flag gates both the context menu entry and the handling of its group in
     * onContextItemSelected, so an entry cannot act unless its flag is set when it is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * True on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or updateRecyclerView first has both a playlist and a service consumes it
     * and sets it back to false, so the automatic start happens at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * The activity's current list; onServiceConnected may replace it with the service's own
     * instance when both match, so the two share one current index and state.
     */
    private Playlist playlist;
    private boolean cacheBound;
    /**
     * True while dialog 2 is showing; its OK and cancel handlers clear it, it is saved across
     * recreation, and in onCreate it forces a playlist reload with max age 0.
     */
    boolean showingTrackInfo;
    private boolean progressVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; showTrackInfo and the lookup failure paths use it to run dialog work
     * there.
     */
    private final Handler handler = new Handler();

    // Toggles the elapsed time view on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The value is applied and then flipped, so successive runs alternate VISIBLE and
            // INVISIBLE; the null check covers runs before the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while playing and reschedules itself; it posts on
     * the seek bar when one has been found, which only the Stopped broadcast does, and otherwise
     * on the time view, and onStop removes pending runs from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The loop continues only while playing; after a pause or stop it ends, and
                    // updatePlaybackUi starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    showsProgress();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService: it takes the service from the binder, refreshes the
     * controls, reconciles the activity and service playlists, and then performs any pending
     * automatic start.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // Set before the UI refresh so that later paths such as playTrack call
            // updatePlaybackUi instead of binding again.
            serviceBound = true;
            showsProgress();
            updatePlaybackUi();
            // A service paused on this playlist makes the elapsed time start blinking as soon as
            // the screen reconnects.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three cases: a service with no list or an empty one takes this activity's list;
                // a service holding a matching list is adopted, so the activity and adapter point
                // at the service's instance; any other list is left playing as it is.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // usesAudioCache always returns false, so the service's auto start is switched
                    // off here.
                    audioService.setAutoStart(usesAudioCache());
                }
                else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(usesAudioCache());
                    usesAudioCache();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                usesAudioCache();
                // Computed after the reconciliation above, so it tells whether the service now
                // holds this screen's list.
                boolean serviceLoaded = playlist.matches(audioService.getPlaylist());
                // An explicit AutoPlayTrack index from the intent wins over autoPlayOnStart;
                // playback starts only when the service is stopped, or paused on some other list,
                // so a service paused on this list keeps its position. Both flags are cleared so
                // this happens once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !serviceLoaded) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !serviceLoaded) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService: it keeps the service, selects "audio_cache.dat" as
     * the current file and passes this activity's own "Radio134873_cache.dat" file name to
     * mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134873_cache.dat");
            usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHelper = null;
            usesAudioCache();
        }
    };

    /**
     * Second permission step for setting a sound. The type and track are stored first, because the
     * permission answer arrives asynchronously. Without storage write permission it either
     * explains and then requests it, or requests it directly; with it, type 1, 2 or 3 is mapped to
     * the matching RingtoneManager constant and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The ringtone type is used as the request code, which lets
                                // onRequestPermissionsResult tell which kind of sound to set once
                                // the user answers.
                                ActivityCompat.requestPermissions(Radio134873.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Declining or any other button clears the pending pair, so a
                                // later result cannot act on a stale choice.
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                };
                // The cancel listener covers dismissal by back or an outside touch, which reaches
                // neither button branch.
                showChoiceDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else {
                // Without a rationale to show, the system request goes out at once with the same
                // type-as-request-code rule.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            // Menu types cannot be passed through unchanged: type 3 becomes TYPE_ALARM, whose
            // value is 4, while 1 and 2 happen to match TYPE_RINGTONE and TYPE_NOTIFICATION.
            switch (type) {
                case 1:
                    startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Final step of a track-info lookup: it clears the task and pending item because the lookup is
     * finished, then on the handler's thread drops the progress dialog, fills the trackInfo fields
     * from the item and metadata, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards managed dialog 3, so the next showDialog(3) builds a
                    // new one through onCreateDialog and prepares it again.
                    removeDialog(3);
                    String shoutcast;
                    String lineEnd = System.getProperty("line.separator");
                    // Both null and the shared empty instance take the title-only branch, so a
                    // stream without metadata shows no status section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A non-empty song title follows the item title after a blank line; for
                        // example "Station" with song "Song" gives "Station", an empty line, then
                        // "Song".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + metadata.getSongTitle() : item.title;
                        // Status 0 is shown as offline and any other value as online.
                        String statusString = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        String result = getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners});
                        String peakString = getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners});
                        String maxString = getString(R.string.metadata_max_listeners, new Object[] {metadata.maxListeners});
                        String bitrate = getString(R.string.metadata_bitrate, new Object[] {metadata.bitrate});
                        // Status, current and unique listeners, peak, maximum and bitrate are
                        // joined with the platform line separator into one text block for the
                        // status section.
                        shoutcast = new StringBuilder().append(statusString).append(lineEnd).append(result).append(
                                lineEnd).append(peakString).append(lineEnd).append(maxString).append(lineEnd).append(
                                bitrate).toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for this kind of item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both OK and Cancel go to the same listener, which tells them apart by its which argument;
     * the separate cancel listener handles dismissal.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the share text for a track: the title followed by any non-empty artist, album and
     * year in parentheses, separated by commas, then for remote tracks a space and the uri; with
     * no title it uses the uri alone. For example title "A", empty artist, album "B", year "1999"
     * gives "A (B, 1999)". The result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackInfo = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String text;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is present,
                // so a title with no details appears bare.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(track.title);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    text = builder.toString();
                }
                else {
                    text = track.title;
                }
                // The space is added only after non-empty text so the uri never starts with a
                // stray space.
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + track.uri;
                }
                trackInfo = text;
            }
            else if (track.uri != null && track.uri.length() > 0) {
                trackInfo = track.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * "Radio" lower-cased gives "radio", so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean showsProgress() {
        return true;
    }

    /**
     * Fixed to false, so every setAutoStart(usesAudioCache()) call in this activity passes false.
     */
    private static boolean usesAudioCache() {
        return false;
    }

    private static boolean isPodcast() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Used as the repeat mode when the playlist has none, and applied to every playlist the
     * manager loads or expands.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Null or empty messages are ignored; otherwise one lazily created Toast is given the new text
     * and shown again.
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
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, stores its name under "PLAYLIST_MODE" in the audio preferences, and shows the
     * optional message; commit writes synchronously before the toast appears.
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Pushes the mode through the service, sets it on the activity's playlist, stores its name
     * under "REPEAT_MODE" and shows the optional message; menu callers pass null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise the service
     * resolves the path and the file system is checked.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping playback continuous. When the service already
     * holds a different but matching list, the playing item's index is carried over: the service's
     * own index is used if its item is the playing one, otherwise the playing item is searched for
     * in the new list by identity and then by uri. A service list that does not match makes the
     * method return without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the new list to the playlist field before calling, so this test
                // is true when the service already holds that very list, and the index copy is
                // skipped.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service plays index 4, but the expanded list has one track
                    // inserted before it: indexOf finds the item at 5, so the new list is set to 5
                    // instead of the stale 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reflects whether
                // something is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expects RingtoneManager type constants, not the menu codes 1 to 3; any other value throws
     * IllegalArgumentException, so callers must translate first.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and the permission is checked
     * again; if granted and a choice is pending, the flow continues to the storage permission
     * step, otherwise the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int vid = view.getId();
        if (vid == R.id.play) {
            if (audioService != null) {
                // The play button always hands the activity's playlist to the service and asks it
                // to play the current index, or 0 without a playlist, even when the service held
                // another list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (vid == R.id.prev) {
            // When the service plays this list the step is forwarded to it; otherwise only the
            // local cursor moves and the list is redrawn so the new current row is visible.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (vid == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (vid == R.id.indicator_shuffle) {
            // Without a playlist the stored mode is used; SEQUENTIAL turns into SHUFFLE and any
            // other mode turns into SEQUENTIAL.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (vid == R.id.indicator_repeat) {
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing mode counts as OFF,
            // so the first tap gives ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getDefaultRepeatMode()) {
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

    /**
     * Refreshes the controls only while the service plays this playlist. The title is written only
     * when the title view has not yet been looked up, which playTrack and onStop arrange by
     * clearing it; the time and play/pause buttons are always refreshed.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one pending progressUpdater on this
                    // view, so repeated refreshes do not speed up the ticking.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily and caches it; a layout without the view just skips the update.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text is still saved with the
     * instance state.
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
     * Exactly one of play and pause is visible; playing counts only when the service plays this
     * list, so a service busy with another list shows Play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The controls stub is inflated before the buttons are looked up, saved state is restored
     * before the auto-play decision, and the playlist is loaded or built before the ad, display
     * and theme setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean resultsShowing = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134873_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(0xffffffff);
            // When inflating yields no view the stub is hidden instead of leaving an empty
            // placeholder.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        if (appIconRes == -1) {
            appIconRes = AppInfo.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key, including its odd spelling, must stay the same as the one written in
            // onSaveInstanceState, or the value is lost across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was in progress; together with showingTrackInfo
            // it forces a fresh playlist load below.
            if (pendingTrackItem != null) {
                resultsShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean shouldLoadPlaylist = false;
        Intent intent = getIntent();
        // Auto play is wanted only on first creation, not on recreation, and not when the
        // launching intent carries fromNotification true; for example a rotation supplies saved
        // state and so never restarts playback.
        if (savedInstanceState == null) {
            if (intent == null) {
                shouldLoadPlaylist = true;
            }
            else {
                shouldLoadPlaylist = !intent.getBooleanExtra("fromNotification", false);
            }
        }
        autoPlayOnStart = shouldLoadPlaylist;
        if (intent != null) {
            // Read on every creation; -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // When the manager is not already loading, an expandable playlist is requested from it,
        // and any other playlist is built right here from the resource arrays.
        if (!Radio134873_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134873_track_types, R.array.Radio134873_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is used while the info dialog is open or a lookup was
                // pending, and is passed to the manager as the maximum age of the stored playlist.
                long maxAge = showingTrackInfo || resultsShowing ? 0 : 86400000;
                Intent playlistIntent = new Intent("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.action.LOAD", null, this, Radio134873_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134873_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistIntent);
            }
            else {
                // Built synchronously from the files, titles, descriptions and types arrays with
                // this class's name as the id; updateRecyclerView then shows it and may start auto
                // play.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134873/radio_playlist_8";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio134873_track_files, R.array.Radio134873_track_titles, R.array.Radio134873_track_descriptions, R.array.Radio134873_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updateRecyclerView();
            }
        }
        else {
            // A load is already running, for example after recreation during loading; the flags
            // are recomputed only on a fresh start because saved state already restored them
            // otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134873_track_types, R.array.Radio134873_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner when the manager is expanding, so the user sees work in
            // progress after recreation.
            if (Radio134873_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive the control colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 is the indeterminate progress dialog
     * shown while a lookup runs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills its children and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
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
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the dialog so the next lookup builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Fills a dialog each time it is shown. For dialog 2 each section (heading, divider line and
     * text) is shown with its value only when the value is non-empty and hidden entirely
     * otherwise. For dialog 3 it starts the lookup that suits the pending track's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the dialog is shown without showingTrackInfo set, which leaves the
            // previous content in place.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is replaced by the track_has_no_title string
                    // instead of leaving the field blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // scrolling earlier has no content height to move within.
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            AudioItem track = pendingTrackItem;
            if (track != null) {
                // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with the empty metadata instance and shows only
                // the title and description.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        Radio134873MetadataListener callback = new Radio134873MetadataListener(this, track);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = track;
                Radio134873TrackInfoListener callback = new Radio134873TrackInfoListener(this, track);
                // Asset tracks are read through a descriptor under the playlist folder, defaulting
                // to "Radio134873/radio_playlist_8"; for example uri "a.mp3" opens
                // "Radio134873/radio_playlist_8/a.mp3", and an empty folder leaves the uri as the
                // path.
                if (track.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : "Radio134873/radio_playlist_8";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the lookup is abandoned and a runnable is
                        // posted to show the track without tags, so the progress dialog is still
                        // closed.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio134873TrackInfoWithoutTags(this, track));
                        }
                        return;
                    }
                }
                // Every other track has its information read from its uri by a StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
            // Dialog 3 shown with no pending item, for example after a lookup was cancelled, posts
            // the failure runnable instead of starting a task.
            if (handler != null) {
                handler.post(new Radio134873TrackInfoFailure(this));
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134873_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when a service is bound and holds a list matching this screen's list; it gates
     * forwarding of previous and next, the play/pause state and every broadcast from the audio
     * service.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-null item, that
     * the item is not a live stream and, for ringtones, that the device has a phone radio; each
     * failure shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the value of TYPE_RINGTONE, so only the ringtone choice needs a
                    // phone; notification and alarm sounds are allowed on other devices.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track position, which onContextItemSelected reads back;
     * the info entry is added only for a non-null track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    /**
     * Decodes the group and item ids set when the menu was built; an item id of -1 and unknown
     * groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The lookup itself starts in onPrepareDialog for dialog 3, which reads pendingTrackItem,
        // so the item must be stored before showDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Only playback started from the menu is reported to analytics.
        boolean trackEvent = false;
        switch (groupId) {
            // Sound entries first need permission to change system settings; if it is missing the
            // settings screen is requested, and the flow resumes from onActivityResult with the
            // same pending choice.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the track's text as plain text; if the text is empty the fallback names the
            // app instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                break;
            // Download then play: a play PendingIntent carries the track index, player type,
            // playlist id, manager action prefix, optional title and a second PendingIntent that
            // reloads the playlist file, and is given to the cache download either directly or
            // through a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code per call keeps play intents for different tracks
                        // from resolving to one PendingIntent, since extras alone do not tell
                        // PendingIntents apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134873_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio134873_PlaylistManager.newLoadIntent(this, "Radio134873_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playback, through the bound cache service when present or
            // a DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups start playback of the chosen track and mark the event for reporting.
            case 14:
            case 15:
                playTrack(itemId);
                trackEvent = true;
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing, so choosing them on another row does nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the play position: for the service's current track it also rewinds the
            // service, and in both cases the cached progress is set to 0; the list is redrawn only
            // if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or, without it, through a DELETE
            // intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent, because the save
     * request carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.action.SAVE", null, this, Radio134873_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134873_playlist.json");
        Radio134873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the current index first, then reads the track through the adapter, so nothing plays
     * before updateRecyclerView has created the adapter. The service gets this playlist and a play
     * intent with the index; the cached title view is cleared so the next refresh rewrites the
     * title, and the service is bound if it is not already.
     */
    private void playTrack(int trackIndex) {
        int manualTrack = trackIndex;
        if (playlist != null) {
            playlist.setCurrentIndex(manualTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(manualTrack) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", manualTrack);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // Binding with the same play intent lets onServiceConnected finish the UI refresh
                // once the connection arrives.
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        int track = position;
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the saved scroll
     * position, and then applies the same auto-play rule as onServiceConnected; it acts only when
     * both playlist and service exist, and clears autoPlayOnStart whenever it gets that far.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_radio134873));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceLoaded) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto start nothing more is done, and the flag is left as it
                // is.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean serviceLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceLoaded) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences shared under the fixed "…AudioActivity" name hold the shuffle and repeat
     * choices; private mode keeps them to this app.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences, so each activity keeps its own "listIndex"; 0 is the
     * default when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playbackState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state off the UI thread, returning whether anything changed; the activity field
     * must be set before execute because doInBackground reads through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio134873 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateNeeded = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceOnSameFile = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = serviceOnSameFile ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updateNeeded = false;
                    // The loop checks isCancelled on each item, so onStop's cancel(true) ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is missing, or with caching
                                // turned off, loses its flag; a DOWNLOADED record gets the flag
                                // when its file exists and goes back to NONE when it does not.
                                if (ci.cached) {
                                    if (!(cachingEnabled && activity.cacheFileExists(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items are handed back to the download queue when auto
                                // download is on, but only downloadable items that are not live
                                // streams.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!serviceOnSameFile || !currentTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current track's record copies the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (serviceOnSameFile && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-consistency part runs; records already
                    // consistent are skipped with continue and leave updateNeeded untouched.
                    int count = activity.playlist.size();
                    updateNeeded = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    if (cachingEnabled && activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateNeeded;
        }

        @Override
        protected final void onPostExecute(Object backgroundResult) {
            Boolean needsWork = (Boolean) backgroundResult;
            // The list is redrawn only when the task finished normally and reported a change.
            if (!isCancelled() && needsWork && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Publishes a base playlist built from the folder, source, shuffle, repeat and id settings,
     * then asks the manager to EXPAND it from the four resource arrays and save afterwards; the
     * spinner shown here is hidden on EXPANDED or on an ERROR_EXPANDING status.
     */
    private void refreshPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134873_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134873/radio_playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio134873_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134873_track_files);
        playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134873_track_titles);
        playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134873_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134873_track_types);
        playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134873_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * False for a null value or one equal to lastBadHtml, true for any other string.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Cancels any running lookup and drops the service reference before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * If the menu item does not exist yet the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu replays it once the item has been created.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * From API 23 the app needs the user's write-settings grant; before that it is always treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First permission step: the pending choice is stored, and OK opens the write-settings screen
     * for this package with request code 50, whose result onActivityResult handles; Cancel or
     * dismissal clear the choice.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when sharing is off;
     * the refresh item is kept only when needRefreshAction is set, and its reference is stored so
     * show and hide can expand or collapse it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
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
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The shuffle cases return false after acting, so the superclass also receives those items;
     * the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // string, and a remote current item appends its uri; without a loaded service
                // track the playlist's current item supplies the text.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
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
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types sent by setRingtoneWithPermission; the service
     * starts only when the first result is granted, and the pending pair is cleared on every path,
     * including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * A -1 argument derives the colour from the toolbar theme's text colour, leaving it unchanged
     * if the theme attribute is absent; the accent colour starts equal to it and is replaced by
     * the theme's secondary colour when available. The play, pause and stop icons are tinted and
     * the title and time texts recoloured.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }
        themeAccentColor = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.themeColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.themeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The scroll position is saved on every pause so the list reopens at the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for the manager-loaded playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll is captured only while it is shown, so a hidden dialog keeps
        // the last stored offset.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Reads the player type, binds to AudioService with the START action unless bound or already
     * binding, registers the three local receivers once, and refreshes the controls from whatever
     * the service already holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters every receiver, stops the progress loop and clears the cached title
     * view and seek bar so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio134873_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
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

    /**
     * A background of -1 leaves the controls' background alone; the foreground is passed on to
     * applyThemeColor, where -1 also means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to broadcasts from the audio service only while that service plays this screen's
     * list, so updates about another list never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                switch (currentState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to "0:00" before playback begins.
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
                        setTimeText("0:00");
                        break;
                    case Playing:
                        isPodcast();
                        showsProgress();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause makes the elapsed time blink until the next Preparing, Playing or
                    // Stopped state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                            break;
                        }
                        break;
                    // Stopped looks up the seek bar, zeroes it and the time, and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row shows the new state.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    showsProgress();
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Applies the manager's results: LOADED and EXPANDED adopt the manager's current playlist with
     * the default repeat mode and current shuffle mode, sync it to the service and redraw; LOADED
     * also saves it and refreshes playback UI; NOT_LOADED starts an expand; an ERROR_EXPANDING
     * status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchesService = true;
                // Evaluated against the old list before it is replaced: true when a service exists
                // and either holds no list or holds one matching the old list; no service gives
                // false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Radio134873.this.playlist)) {
                    matchesService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio134873_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio134873.this.playlist = playlist;
                    Radio134873.this.playlist.repeatMode = repeatMode;
                    Radio134873.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio134873.this.playlist);
                    updateRecyclerView();
                    savePlaylist();
                    if (matchesService) {
                        audioService.setPlaylist(Radio134873.this.playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    showsProgress();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    usesAudioCache();
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Radio134873.this.playlist)) {
                    matchesService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio134873_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio134873.this.playlist = playlist;
                    Radio134873.this.playlist.repeatMode = repeatMode;
                    Radio134873.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio134873.this.playlist);
                    updateRecyclerView();
                    if (matchesService) {
                        audioService.setPlaylist(Radio134873.this.playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                // The spinner is hidden even when the manager returned no playlist, so it never
                // stays expanded.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134873.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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

}
