/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView, drives playback through a
 * bound AudioService, and drives caching through AudioCacheService. When the track list is
 * expandable, the playlist is loaded, expanded and saved by the Radio134870_PlaylistManager
 * service, which hands results back through the static current-playlist slot and local broadcasts.
 * onStart binds the audio service and registers three receivers, and onStop unbinds and
 * unregisters them. The activity's `playlist` and the service's playlist are kept in step, and
 * when they match they are often the same object. Context-menu actions chain write-settings and
 * storage permission prompts before setting a system sound, and a track-info dialog is filled by
 * background metadata tasks.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and also receives the adapter's
 * row-tap and context-menu callbacks, so all UI events come back to this one instance.
 */
public class Radio134870 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared-preferences file that setShuffleMode and setRepeatMode write the
     * PLAYLIST_MODE and REPEAT_MODE keys into. It has package visibility so that other classes in
     * this package can open the same file.
     */
    static final String PLAYER_PREFERENCES = "com.mivorio.dev516441.app520548.AudioActivity";

    /**
     * Request codes for the runtime WRITE_EXTERNAL_STORAGE prompt, one per system-sound kind.
     * handleStoragePermission and onRequestPermissionsResult map each code to a RingtoneManager
     * type, and the same value is kept in permissionRequest while a prompt is pending.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult recognises it by this
     * value, which does not overlap the storage request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog ids handled by onCreateDialog and onPrepareDialog. DIALOG_TRACK_INFO shows
     * the collected track fields, and DIALOG_GET_METADATA is the spinner shown while a task
     * fetches those fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_METADATA = 3;

    /**
     * Bundle keys under which onSaveInstanceState stores the track-info dialog fields and onCreate
     * reads them back, so an open dialog survives a configuration change.
     */
    private static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for lastBadHtml, which is carried across recreation so that a stream already known to
     * give no metadata is not fetched again.
     */
    private static final String KEY_METADATA_HTML = "LastBad7Html";

    /**
     * Keys for the refresh-action flags, which are restored in onCreate so a pending refresh
     * spinner and the refresh menu item survive recreation.
     */
    private static final String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key for the parcelled pendingItem. When onCreate finds it, a fetch was in progress, and the
     * playlist load is then started with a max age of zero.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Area label used as the analytics activity type. getEventName lowercases it and adds a
     * suffix, giving "radio_event".
     */
    private static final String MY_AREA = "Radio";

    /**
     * Local broadcast receivers. onStart creates and registers them only when null, and onStop
     * unregisters them and sets them back to null, so null means "not registered".
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * audioService is set by serviceConnection once binding completes. serviceBinding stops
     * onStart from starting a second bind while one is in flight, and onStop clears both flags
     * after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when cacheServiceConnection connects. While it is null, cache actions are sent to
     * AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private CacheConnectionTask cacheClient;

    /**
     * Item whose details the metadata dialog is fetching. It is set before DIALOG_GET_METADATA is
     * shown, saved in the instance state, and cleared when the result arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task. The spinner's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewBadHtml. A live stream whose uri equals this value skips the network
     * fetch and shows empty metadata. The field is volatile so a write made from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's instance when
     * the two match, so index changes made here can then reach the service directly.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView titleView, currentTimeView;
    private ImageButton playButton, pauseButton, stopButton;

    private MenuItem refreshItem;

    /**
     * True when the track list is loaded and expanded through the playlist manager service, and
     * false when it is built directly from resource arrays. When true, onStop saves the playlist
     * and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu sees the flag and starts the spinner then.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the refresh menu item is kept. onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Set on a fresh launch that did not come from a notification. The first place where both the
     * playlist and the service are available then starts track 0, once only.
     */
    private boolean autoPlayPending;
    private boolean cacheBound;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    private String statusText;

    private Toast toast = null;

    private static boolean enabled = true;

    int appLabelRes = -1;

    /**
     * ARGB defaults, a slightly translucent white. applyToolbarColor replaces them once theme or
     * swatch colours are known.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;

    /**
     * Feature switches that decide which context-menu entries onCreateTrackContextMenu adds and
     * which of them onContextItemSelected acts on. The three system-sound switches start false, so
     * those entries are not offered unless a switch changes.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Contents of the track-info dialog. They are written by showTrackInfo(item, metadata), read
     * by showTrackInfo(), and saved in the instance state. showingTrackInfo stays true until the
     * dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. It is used to fill the
     * fields and to read the scroll offset when state is saved.
     */
    private View trackInfoView;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

    /**
     * Builds the share line for an item as "title (album, artist, year)", with the uri appended
     * for remote items, all wrapped in the listening_to string. For example, title "Jazz", no
     * album, artist "A", year "1999" and a remote item gives "Jazz (A, 1999) " followed by the
     * uri. A null item passes an empty string to the format.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String msg = "";

        if (audioItem != null) {
            msg = audioItem.title;
            // Without a title, only the uri is used and album, artist and year are skipped. If the
            // uri is also empty, msg becomes "".
            if (msg == null || msg.length() <= 0) {
                msg = audioItem.uri;
                if (msg == null || msg.length() <= 0) {
                    msg = "";
                } else {
                    msg = audioItem.uri;
                }
            } else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses appear only when at least one detail is present. Details always
				// appear in the order album, artist, year, separated by ", ".
				if (hasAlbum || hasArtist || hasYear) {
					msg += " (";
					if (hasAlbum) {
						msg += album;
						if (hasArtist) {
							msg += ", " + artist;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasArtist) {
						msg += artist;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}
					msg += ")";
				}
                // For remote items the uri is appended after a space, so the shared text carries
                // the stream address along with the title.
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Stores the request code and the playlist index in permissionRequest and permissionItem,
     * because the permission callback receives only the code. If the permission is already
     * granted, the sound is set at once and both fields are reset to -1. If the system asks for a
     * rationale, a confirm dialog comes first.
     */
    private void handleStoragePermission(int requestCode, int itemId) {
        permissionRequest = requestCode;
        permissionItem = itemId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel and any other button share the default branch, which
                                // clears the pending request so that a later permission result
                                // cannot act on a stale item.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored field is passed rather than the requestCode
                                        // parameter. The two are equal here, because the field was
                                        // set on entry.
                                        ActivityCompat.requestPermissions(
                                                Radio134870.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequest = -1;
                                        permissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // The permission was already held, so each storage request code is mapped to its
            // RingtoneManager type and applied straight away.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after immediate use so that onActivityResult or onRequestPermissionsResult
            // cannot replay this request.
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Always shows the confirm dialog and never checks first; callers call it only when
     * canWriteSettings is false. OK opens the system write-settings screen for this package. When
     * that screen returns, onActivityResult re-checks the setting and continues with
     * handleStoragePermission using the stored code and index.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        permissionRequest = requestCode;
        permissionItem = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" data uri opens the settings entry for this
                                // application rather than a general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                });
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the `which` argument.
     * Dismissal by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Publishes a finished lookup: infoTask and pendingItem are cleared at once, and the dialog
     * work is posted to the handler. Because the handler was created with the activity, the posted
     * code runs on its main thread, so this method may be called from a task callback. Passing
     * null metadata, or the object TrackMetadata.empty() returns, shows only the item's title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog both dismisses and discards the spinner, so the next showDialog
                    // call creates a new one.
                    removeDialog(DIALOG_GET_METADATA);

                    String shoutcast;

                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact object, or null, takes the no-stats path.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title goes below the item title after a blank line. For
                        // example, "Station" with song "Tune" becomes "Station", an empty line,
                        // then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Builds the stream statistics block line by line: online or offline
                        // status (any non-zero status counts as online), current and unique
                        // listeners, peak, maximum, and bitrate. The last line has no trailing
                        // separator.
                        shoutcast = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline
                        ) + newline;
                        shoutcast +=
                                getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners
                                )
                                        + newline;

                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are blanked, so showTrackInfo() hides those sections
                    // and shows only title, statistics and description.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // The scroll offset is reset so new info opens at the top. showingTrackInfo
                    // lets showTrackInfo() fill the views and marks the dialog for saving across
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Showing the dialog runs onPrepareDialog, which fills the views from the
                    // fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity playlist and to the service's playlist, which may
     * be the same object, and saves it under PLAYLIST_MODE. commit writes synchronously. A null or
     * empty message shows no toast, which is how the options-menu path stays silent.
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
     * Same pattern as setShuffleMode: the service gets the mode through its setRepeatMode method,
     * the local playlist gets the field, and the value is stored under REPEAT_MODE.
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

    /**
     * Shows pause when playing and play otherwise, never both. Even with true, the pause state
     * needs this activity's playlist to be the one loaded in the service, so a different playlist
     * playing in the service still shows play. Button views are looked up on first use and cached.
     */
    private void updatePlayButtons(boolean isOrWillBePlaying) {
        boolean isPlaying;

        if (isOrWillBePlaying) {
            isPlaying = isPlaylistPlaying();
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Negative positions, such as -1 for a row no longer in the list, are ignored. Otherwise the
     * tapped row is played.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. A null url gives false, and when
     * lastBadHtml is null every non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Looks up the elapsed-time view on first use. If the layout lacks it, the call does nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, hands the playlist to the service and sends the play action
     * with TRACK_INDEX. Starting the service keeps playback running independent of the binding.
     * The adapter lookup only confirms that the position maps to an item, and nothing happens
     * until audioService is set.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // 3 is the player-type value this activity gives the service on every call and in
            // every PLAYER_TYPE extra.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(Radio134870.this.audioService.getPlayAction(), null, Radio134870.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next refreshPlaybackState fetch the now-playing text
            // again, because it sets the title only when titleView is null.
            titleView = null;
            // The bind branch runs only when a service reference exists but the connection flag is
            // down, for example after onServiceDisconnected. The connection callback then
            // refreshes the UI, while the bound case refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * For these menu entries the item id carries the playlist index and the group id selects the
     * action. Groups 1, 2, 3, 4 and 6 come from onCreateTrackContextMenu, and groups 11 to 19 are
     * handled when the menu provides them. Handled groups return true, while unknown groups and id
     * -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case -1:
                break;
            default:
                int itemId = item.getItemId();

                switch (item.getGroupId()) {
                    // Setting a system sound needs write-settings access first, and on API 23 and
                    // later that means the system screen. Once access is granted, onActivityResult
                    // continues with the storage-permission step, which finally calls
                    // setAsSystemSound.
                    case 1: // set Ringtone
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                            } else {
                                requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
                            }
                        }
                        break;

                    case 2: // set Notification Sound
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                            } else {
                                requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, itemId);
                            }
                        }
                        break;

                    case 3: // Set Alarm Sound
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(REQUEST_WRITE_STORAGE_ALARM, itemId);
                            } else {
                                requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, itemId);
                            }
                        }
                        break;

                    // Shares the selected row's description as plain text with ACTION_SEND. If
                    // describeNowPlaying returns an empty string, the app name is used instead. A
                    // missing playlist or item shows a toast and sends nothing.
                    case 4:
                        if (this.shareEnabled) {
                            intent = null;
                            String msg;

                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String message = describeNowPlaying(audioItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    msg = getString(R.string.error_could_not_get_selected_item);

                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                msg = getString(R.string.error_no_playlist);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Only records the item and shows the spinner. onPrepareDialog starts the
                    // matching metadata task when the spinner is prepared.
                    case 6:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GET_METADATA);
                            }
                        }
                        break;

                    // Caches a non-live, downloadable item and starts playback once the download
                    // completes. The play request goes into a PendingIntent for AudioService
                    // carrying track index, player type, playlist id, manager prefix, title, and a
                    // nested PendingIntent that reloads the playlist file. The cache service fires
                    // it after downloading.
                    case 11: // Play and Cache
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next(). With flags 0, PendingIntent.getService
                                    // would otherwise hand back an existing matching PendingIntent
                                    // instead of one carrying these extras.
                                    int pendingIntentId = RequestCodes.next();
                                    Playlist playlist = this.playlist;
                                    String title = audioItem.title;

                                    Intent intent2 = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                                    intent2.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemId);
                                    intent2.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        intent2.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    intent2.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134870_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent2.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio134870_PlaylistManager.createLoadIntent(this, "Radio134870_playlist.json");
                                    PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                    intent2.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                                    PendingIntent pendingIntent2 = PendingIntent.getService(this, pendingIntentId, intent2, 0);

                                    if (pendingIntent2 != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri, false, true, pendingIntent2);
                                        } else {
                                            intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pendingIntent2);

                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                    // Queues the download without autoplay, either directly on the bound cache
                    // service or through a start intent with AUTOPLAY set to false.
                    case 12: // queue download
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);

                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; without it no intent is sent.
                    case 13: // cancel download
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Both play entries behave like a row tap.
                    case 14: // play
                    case 15: // context menu Play
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop act only when the activity playlist matches the service's
                    // playlist and the chosen row is its current index. A request for any other
                    // row is ignored.
                    case 16: // pause
                        if (audioService != null && playlist != null) {
                            boolean matches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (matches) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent intent2 = new Intent(Radio134870.this.audioService.getPauseAction(), null, Radio134870.this, audioService.getClass());
                                Radio134870.this.startService(intent2);
                            }
                        }
                        break;

                    case 17: // context menu Stop
                        if (audioService != null && playlist != null) {
                            boolean matches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (matches) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent intent2 = new Intent(Radio134870.this.audioService.getStopAction(), null, Radio134870.this, audioService.getClass());
                                Radio134870.this.startService(intent2);
                            }
                        }
                        break;

                    // Rewinds a track. For the service's current track, the player position is
                    // reset and the cached progress set to 0. For any other row, only the cached
                    // progress is cleared, which needs the bound cache service. The list is
                    // redrawn only when something changed, so progress indicators update.
                    case 18: // reset
                        if (audioService != null && playlist != null) {
                            boolean updated = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPosition();

                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);

                                updated = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    updated = true;
                                }
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached copy of the item's file, directly or through a DELETE
                    // start intent when the cache service is not bound.
                    case 19: // delete
                        if (this.playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);

                                    startService(intent);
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

    /**
     * Handles the control-bar and indicator buttons. Play gives the service this playlist and its
     * current index, or 0 without a playlist. Pause and stop need a service reference. Prev and
     * next go through the service only while it holds this playlist. Otherwise they just move the
     * local index and redraw.
     */
    @Override
    public void onClick(View view) {
        Playlist.RepeatMode repeatMode;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;

        if (view == null)
            return;
        
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;

                intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistPlaying guarantees audioService is non-null before its action names are
            // read.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Without a playlist, getPlaylistMode supplies
            // the current value, and it returns SEQUENTIAL, so the first press turns shuffle on.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
            // the cycle starts from OFF, so a press selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Lowercases MY_AREA and adds "_event", giving "radio_event".
     */
    private static String getEventName() {
        return (MY_AREA.toLowerCase() + "_event");
    }

    /**
     * Puts the playlist into the manager's static slot, then asks the manager service to write it
     * under the given file name. The slot must be filled before startService, because the service
     * reads it when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.action.SAVE",
                null,
                Radio134870.this,
                Radio134870_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134870_playlist.json");
        Radio134870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with an empty playlist carrying folder, source, modes and id, then
     * passes the ids of the four track resource arrays. The manager expands the playlist, saves
     * it, and broadcasts PLAYLIST_EXPANDED, which PlaylistManagerReceiver adopts. The refresh
     * spinner runs until that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio134870_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134870/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the playlist built directly in onCreate, so both routes label the
        // list by this activity's class name.
        expander.id = getClass().getName();

        Radio134870_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134870_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134870_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134870_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134870_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134870_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later calls, then restores
     * the saved scroll row. With both the playlist and the service present, it then handles
     * autoplay: an AutoPlayTrack index wins over the pending start of track 0. Either one starts
     * playback only when the service is stopped, or paused on a different playlist, and is
     * consumed afterwards.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                                                this,
                                                this,
                                                Radio134870.this,
                                                playlist,
                                                R.layout.audio_list_row_radio134870
                                            );

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // When the playlist or the service is still missing, the autoplay flags are left as they
        // are, and onServiceConnected runs the same check once the service arrives.
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // The early return skips the reset below, which is harmless here because
                // autoPlayPending is already false on this branch.
                return;
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Private preferences file shared with setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYER_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Gives the shuffle mode used for newly built or loaded playlists and for the shuffle toggle
     * when there is no playlist. As written it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences file, which getPreferences names
     * after the activity, defaulting to row 0. It scrolls there only when the layout manager
     * exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. The layout manager reports -1 when no row is fully
     * visible, and that is stored as 0. The playlist's playback state name and current index are
     * written alongside in the same commit.
     */
    private void saveListPosition() {
        if (this.layoutManager == null)
            return;

        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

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

    /**
     * Despite its name, this is true whenever the service holds a playlist matching this one,
     * whether it is playing, paused or stopped. Many handlers use it as the test for "the service
     * is working on our list".
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Before that the permission is granted at
     * install time, so true is returned.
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
     * Checks, in order, that external storage is mounted, that the index is valid, that the item
     * is not a live stream, and, for ringtones, that the device has telephony. Each failure shows
     * a toast naming the sound kind. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSystemSound(int itemId, int ringtoneType) {

        if (!isStorageMounted()) {
            Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                    .show();
        } else {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemId)) {
                    audioItem = this.playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException, and the callers pass only those three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        
        int type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: type = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: type = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: type = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(type);
    }

    /**
     * -1 means take the text colour from the toolbar_theme attribute. If that attribute is not
     * set, the previous colour, at first 0xdfffffff, stays. The icon colour starts as the text
     * colour and is replaced by the theme's secondary colour when the attribute resolves. The text
     * colour then tints the play, pause and stop icons with SRC_IN and colours the title and time
     * labels.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (id != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        this.toolbarIconColor = this.toolbarTextColor;

        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (id != 0) {
            this.toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), this.toolbarTextColor);
        }
        ImageView view = (ImageView)this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarTextColor);
        }
        view = (ImageView)this.findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last toolbar background colour applied to the controls bar.
     */
    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        if (bg != -1) {
            this.toolbarColor = bg;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(text);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return MY_AREA;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio134870_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int permissionRequest = -1;
    private int permissionItem = -1;

    /**
     * Handles the return from the write-settings screen. canWriteSettings is queried again instead
     * of trusting the result code. If access is now granted and a request is still stored, the
     * storage-permission step continues; if not, the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionItem != -1) {
                    handleStoragePermission(permissionRequest, permissionItem);
                }
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code picks the sound type, and the playlist index comes from permissionItem,
     * stored when the prompt started. A denied or empty result does nothing. Both stored fields
     * are cleared after every call, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_STORAGE_RINGTONE || requestCode == REQUEST_WRITE_STORAGE_NOTIFICATION || requestCode == REQUEST_WRITE_STORAGE_ALARM) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case REQUEST_WRITE_STORAGE_RINGTONE:
                        setAsSystemSound(permissionItem, RingtoneManager.TYPE_RINGTONE);
                        break;

                    case REQUEST_WRITE_STORAGE_NOTIFICATION:
                        setAsSystemSound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case REQUEST_WRITE_STORAGE_ALARM:
                        setAsSystemSound(permissionItem, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequest = -1;
        permissionItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Polls the playback position about once a second while the service reports playing. It
     * reschedules itself on the seek bar, or on the time label when there is no seek bar, and
     * stops when playback stops. onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millis = audioService.getPosition();
                    // A position of -1 shows "0:00". The seek bar still receives -1, and
                    // ProgressBar clamps that to 0.
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setCurrentTime(TimeFormatter.format(millis));
                    } else {
                        seekBar.setProgress(millis);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        setCurrentTime(TimeFormatter.format(millis));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the text in statusText even when the title view is missing, so it is still saved in
     * the instance state and compared by the receivers.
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

    /**
     * Reuses one Toast, so quick repeated toggles replace the visible text instead of queueing
     * several toasts. Empty or null text is ignored.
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
     * Builds the row's context menu for a valid index only. The group id selects the action and
     * the item id carries the index, matching onContextItemSelected. Track info is offered only
     * when the item exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the controls bar and list and restores the dialog and refresh state. It reads the
     * launch intent's autoplay extras, then either asks the playlist manager to load the saved
     * playlist or builds one directly from resources. Binding to the audio service happens later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134870_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls layout keeps the id from its own layout
            // file and is not renamed to the stub's id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count does not change the RecyclerView's own size, so it can skip a relayout
        // when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getAccentColor(this);
        }

        boolean playlistStored = false;
        boolean launchedFromNotification = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // Marks that the track-info dialog was open or a fetch was pending before recreation.
            // It is used only to choose the load's maximum age below.
            playlistStored = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(KEY_METADATA_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                playlistStored = true;
            }
            this.trackTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            this.trackAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            this.trackArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            this.trackYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            this.trackShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            this.trackDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only on a fresh launch. Recreation and launches from the notification
        // leave the current playback alone.
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // When the manager is already loading, for example after a rotation, no second load is
        // started and its broadcast is awaited instead. The expandable flags are recomputed only
        // on a fresh start, and the spinner resumes if an expansion is running.
        if (!Radio134870_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134870_track_types, R.array.Radio134870_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, or one day. It becomes 0 when the
                // track-info dialog was showing or a fetch was pending.
                long maxAge = this.showingTrackInfo || playlistStored ? 0L : 24L * 60L * 60L * 1000L;

                Intent intent2 = new Intent(
                        "com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.action.LOAD",
                        null,
                        Radio134870.this,
                        Radio134870_PlaylistManager.class);
                intent2.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134870_playlist.json");
                intent2.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent2);

            } else {
                // Non-expandable track list: the playlist is built straight from the four resource
                // arrays with the same folder, modes and id as the manager path. No manager
                // service is involved, and the list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134870/radio_playlist_6";
                Playlist.PlaylistExpander arrays = expander.fromResources(
                        this,
                        R.array.Radio134870_track_files,
                        R.array.Radio134870_track_titles,
                        R.array.Radio134870_track_descriptions,
                        R.array.Radio134870_track_types);
                arrays.source = Playlist.PlaylistSource.AUTOMATIC;
                arrays.shuffleMode = getPlaylistMode();
                arrays.repeatMode = Playlist.RepeatMode.OFF;
                arrays.id = getClass().getName();
                this.playlist = arrays.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134870_track_types, R.array.Radio134870_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio134870_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // Keeps the display rotation seen at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived colours until onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves the dialog fields, the flags, and the status text. The track-info scroll offset is
     * read from the live view only while the dialog is showing; otherwise the key is absent and
     * onCreate falls back to 0. pendingItem is written only when non-null, and onCreate uses its
     * presence as a signal.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(KEY_METADATA_HTML, this.lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_TITLE, this.trackTitle);
        outState.putString(KEY_TRACK_ALBUM, this.trackAlbum);
        outState.putString(KEY_TRACK_ARTIST, this.trackArtist);
        outState.putString(KEY_TRACK_YEAR, this.trackYear);
        outState.putString(KEY_TRACK_SHOUTCAST, this.trackShoutcast);
        outState.putString(KEY_TRACK_DESCRIPTION, this.trackDescription);
        outState.putBoolean(KEY_REFRESH_PROGRESS, this.startProgressOnReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(KEY_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the music_controls stub, the recycler, and the contentAdLayout
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Track index from the AutoPlayTrack intent extra, where -1 means none. refreshList or
     * onServiceConnected uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, it stores the service and refreshes the controls, stopping the time blink if the
     * service is paused on this playlist. An empty service gets this playlist. A matching service
     * playlist replaces the local one and is shown by the adapter, so both share one object. It
     * then repeats refreshList's autoplay rule for the case where the playlist was ready before
     * the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder reference may yield null, which is why audioService is checked before use
            // below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState stateNow;
                stateNow = audioService.getState();
                if (stateNow == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // sameList is computed after the possible switch to the service's playlist, so it
                // reflects the object actually shown.
                boolean sameList = playlist.matches(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, it points the cache service at the shared audio_cache.dat file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The current file is set before merging, so the merged entries go into
            // audio_cache.dat.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134870_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Visibility applied on the next blink tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that created the activity,
     * the main thread.
     */
    private final Handler handler = new Handler();

    // Toggles the elapsed time label on each blink
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Expands the refresh item's action view. Before the options menu exists it only sets
     * startProgressOnReady, and onCreateOptionsMenu calls this method again once the item is
     * available.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            this.startProgressOnReady = false;
        } else {
            this.startProgressOnReady = true;
        }
    }

    /**
     * Collapses the refresh action if the menu exists and always clears the deferred flag, so a
     * later menu creation does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressOnReady = false;
    }

    /**
     * Fills the track-info dialog from the stored fields. A missing title shows
     * track_has_no_title. Artist, album, year, statistics and description each hide their heading,
     * divider and text together when empty. The saved scroll offset is restored only when a
     * description is shown.
     */
    private void showTrackInfo() {
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackTitle);
                    }
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                boolean useArtist = this.trackArtist != null && this.trackArtist.length() > 0;
                if (useArtist) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (trackArtistView != null) {
                        trackArtistView.setText(this.trackArtist);
                        trackArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (trackArtistView != null)
                        trackArtistView.setVisibility(View.GONE);
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                boolean useAlbum = this.trackAlbum != null && this.trackAlbum.length() > 0;
                if (useAlbum) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (trackAlbumView != null) {
                        trackAlbumView.setText(this.trackAlbum);
                        trackAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (trackAlbumView != null)
                        trackAlbumView.setVisibility(View.GONE);
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView trackYearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                boolean useYear = this.trackYear != null && this.trackYear.length() > 0;
                if (useYear) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (trackYearView != null) {
                        trackYearView.setText(this.trackYear);
                        trackYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (trackYearView != null)
                        trackYearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog content has been laid
                            // out, when the offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs before each showing. For the metadata spinner it starts the fetch. Live streams use
     * MetadataTask unless the uri equals lastBadHtml, in which case empty metadata is shown at
     * once. Asset files are opened from the playlist folder for AssetTrackInfoTask, and other
     * items go to StreamInfoTask. With no pending item, a failure runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        AudioItem item;

        switch (id) {
            case DIALOG_TRACK_INFO:
                this.showTrackInfo();
                break;

            case DIALOG_GET_METADATA:
                item = this.pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // pendingItem is assigned again here, although it already holds this item.
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            Radio134870MetadataListener listener = new Radio134870MetadataListener(this, item);
                            MetadataTask task = new MetadataTask(listener);

                            this.infoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        Radio134870TrackInfoListener listener = new Radio134870TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                            this.infoTask = task;
                            try {
                                String folder;
                                String path = item.uri;
                                AssetFileDescriptor audioDescr = null;

                                // The asset path is the uri prefixed by the playlist folder when
                                // one is set. For example, folder "Radio134870/radio_playlist_6"
                                // and uri "a.mp3" give "Radio134870/radio_playlist_6/a.mp3".
                                folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                audioDescr = getAssets().openFd(path);

                                task.execute(new AssetFileDescriptor[] {audioDescr});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio134870TrackInfoWithoutTags(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);

                            this.infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio134870TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * The track-info dialog keeps its inflated view in trackInfoView, where it is filled and its
     * scroll read. Both OK and cancel clear showingTrackInfo, so the dialog is not restored later.
     * The spinner's cancel stops the running task with interruption, forgets the pending item, and
     * discards the spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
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

            case DIALOG_GET_METADATA:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_METADATA);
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
     * Cancels a running metadata fetch and drops the service reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; the flag is
        // cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ads are refreshed on restart only for the expandable playlist screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Saves the scroll row on every pause so that restoreScrollPosition can return to it after the
     * activity is recreated or the list is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * The share item, when visible, is always shown as an action with a share icon. The refresh
     * item is kept and cached only while needRefreshAction is set, and a spinner request made
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareVisible) {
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


        if (this.needRefreshAction) {
            // Cache refresh item
            refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries apply the mode without marking the event consumed, so the base class also
     * receives it. Repeat entries are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            // Builds the share text from the service's now-playing text, unless that text is empty
            // or equals no_track, and adds the uri for remote items. Without a service track, the
            // playlist's current item is described instead. The app name is the last fallback.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    message = describeNowPlaying(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                consumed = true;
                break;
        }

        if (consumed)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the player type, then binds to the audio service with a START intent unless a bind is
     * done or pending. It registers the three local receivers that onStop removes. The final
     * refresh does nothing until audioService has been set by a previous connection.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                                    "com.mivorio.dev516441.app520548.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                // Receiver is unregistered in onStop
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                // Receiver is unregistered in onStop
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                // Receiver is unregistered in onStop
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackState();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized is called before the equals and matches checks below.
                Playlist.ensureInitialized();
                // Callers assign the new playlist to this.playlist before calling, so this tests
                // whether the service already holds an equal list. If so, only the playback state
                // is copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playing an unrelated playlist is left untouched. Its list is
                    // neither replaced nor given the new one.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri, and stays -1 if neither search
                    // finds it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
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
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync
     * and unbinds from the audio service. It unregisters every receiver and removes the progress
     * polling. The title and seek-bar references are dropped, so they are looked up again later
     * and refreshPlaybackState resets the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Radio134870_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(progressRunnable);
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * Runs only while the service holds this playlist. With a track, the title is set only when
     * titleView is null, the time shows the position, and one polling chain starts a second later.
     * Pending posts are removed first so chains never stack. Without a track, the time shows
     * "0:00". The play and pause buttons always follow.
     */
    void refreshPlaybackState() {
        if (audioService != null && isPlaylistPlaying()) {
            boolean playing = audioService.hasTrack();

            if (playing) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int millis = audioService.getPosition();
                if (millis != -1) {
                    setCurrentTime(TimeFormatter.format(millis));
                } else {
                    setCurrentTime("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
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

    /**
     * Ignores every broadcast unless the service holds this playlist. For STATE_CHANGED, the state
     * extra must be a PlaybackState constant name; valueOf parses it. The list is redrawn after
     * every state change so row indicators follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, starts the blink,
                    // and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing stops the blink and switches the button back to play.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                        break;

                    // Stopped finds the seek bar if needed, resets progress and time, and keeps
                    // blinking. The title is cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, any other text is
                // shown as empty unless the title already reads no_track.
                String text = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with repeat OFF and the default shuffle mode, sync it to the service, and redraw
     * the list; only LOADED saves it again. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
     * status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before `playlist` is replaced. It is true when the service has no
                // playlist or holds one matching the old list, and only then is the new list
                // pushed to the service below.
                boolean isPlayerTypePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio134870_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // Pushes the playlist again even after syncServicePlaylist, which leaves a
                    // service playing an unrelated list untouched; this covers a service that had
                    // no playlist or the old one.
                    if (isPlayerTypePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Updates the controls for the new list and stops the time blink if the
                    // service is paused on it.
                    refreshPlaybackState();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState stateNow;
                        stateNow = audioService.getState();
                        if (stateNow == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayerTypePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio134870_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isPlayerTypePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not the manager provided a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.Radio134870.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    /**
     * Brings the cache entries of the playlist's tracks in line with the cached files and with
     * the player state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads the playlist and both services through this reference, so it must
         * be assigned before the task is executed.
         */
        Radio134870 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Records whether any cache entry changed, so onPostExecute redraws the list only when
            // needed.
            boolean updated = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;

            if (playlist != null && cacheService != null) {
                boolean cacheOn = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean hasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in as current,
                    // so no row counts as the playing track.
                    AudioItem currentItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on every item, so cancelling from onStop ends it
                    // early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentItem);

                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A flagged entry loses its cached flag when caching is off or its
                                // file is missing. A DOWNLOADED entry without the flag gains it
                                // when the file exists, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!cacheOn || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOn && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, entries still QUEUED are queued again if
                                // they are downloadable and not live. PLAYING or STREAMING entries
                                // that are not the service's current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (
                                        (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                                (!hasPlaylist || !sameTrack)) {
                                    cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, or PAUSED.
                            if (hasPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    cacheService.setItemState(url, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    /*
                     * The service is not bound, so there is no current track. Just process cached
                     * items.
                     */
                    int size = activity.playlist.size();

                    // Same file checks as above without the play-state updates, since there is no
                    // current track to compare against.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!cacheOn || cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOn && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast is exact. The list is redrawn only
            // when something changed and the task was not cancelled.
            boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cache synchronisation task cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
