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

public class Radio134898
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{

    // Value used to build the default share text, -1 until resolved
    int themeColor = -1;

    private static boolean enabled = true;

    // Checks whether the parent activity can be reached
    private static ParentChecker parentChecker = new ParentChecker();

    // Color of the player controls text and icons
    private int textColor = -536870913;

    // A color used to show subtle emphasis against the text color on background
    private int secondaryColor = -536870913;

    // To keep track of pending permission requests for ringtone and settings write
    private int pendingPermissionType = -1;
    /**
     * Both fields are -1 when no request is pending. The type is 1 for ringtone, 2 for
     * notification or 3 for alarm, and the index is a playlist position.
     */
    private int pendingPermissionIndex = -1;

    // Status text holds now playing or "no track" message
    private String statusText;

    // The configured player type
    private PlayerType playerType = PlayerType.STREAM;

    // Audio service binder and related controls
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // Receivers for the activity
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Pending sync task
    private CacheSyncTask cacheSyncTask;

    // Track info related member variables
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastHtml;

    // Whether the playlist can be expanded online
    private boolean playlistExpandable;

    // Auto-play playlist if not resuming
    private boolean autoPlayPending;

    // Flag set if retaining instance
    private boolean retainingInstance;

    // Toast message used for instant feedback
    private Toast toast = null;

    // Audio files in the activity
    private Playlist playlist;

    // Expandable playlists only - refresh action
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress is requested before the menu item exists. It is saved in the
     * instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Flag showing current track info
    boolean showingTrackInfo;

    // Cleared when the cache service disconnects
    private CacheConnectionTask pendingInfoLoader;

    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Context menu and share options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    // The toolbar color
    private int toolbarColor;

    // Display rotation when the activity was created
    private int lastRotation = -1;

    // The auto play request tells the activity to auto play a specific track, given by index
    private int autoPlayIndex = -1;

    /**
     * Loads the playlist into the service and sends the play intent for the given track, binding
     * to the service if not already bound.
     * @param index the index of the selected track
     */
    private void playTrack(int index)
    {
        // Update the playlist's current track
        if(playlist != null) {
            // The current index is updated before the item lookup. It therefore changes even when
            // no adapter item or service is available to play it.
            playlist.setCurrentIndex(index);
        }

        // Get the track item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null) {
            if (audioService != null) {
                // Start this track
                audioService.setPlaylist(playlist);
                // Every hand-off to the service in this class sets playerType to 3, and the
                // intents send the same value as PLAYER_TYPE.
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clear cached values
                trackTitleView = null;

                // Bind if not already bound
                if(!serviceBound) {
                    // Marks a bind as in progress so onStart does not bind a second time.
                    // audioService stays set after onStop unbinds and is cleared only in
                    // onDestroy, so this path can be reached while unbound.
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Manually update the title, play buttons, etc.
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Initialize the reference to the track name view and update the track name
     * @param title the track name
     */
    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is absent, so it is saved and restored across
        // recreation.
        statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, including when called from the toasts in
        // startSetRingtoneService.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private static String getAnalyticsEvent()
    {
        // Always gives radio_event: the lowercased literal followed by _event.
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio134898_PlaylistManager.class);
        // Get a quick playlist and set to the manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134898/radio_playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id; the resource path in onCreate sets the same
        // id.
        expander.id = this.getClass().getName();
        Playlist structure = expander.build();
        // Handed to the manager before the service starts, so the expansion works on this
        // skeleton's folder, modes and id.
        Radio134898_PlaylistManager.setLoadedPlaylist(structure);
        // Add resource ids and expand
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134898_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134898_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134898_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134898_track_types);
        // The same file name is used by LOAD in onCreate, SAVE in savePlaylist and the load intent
        // in onContextItemSelected; all must agree.
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134898_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        expandIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Show refresh action
        showRefreshAction();
    }

    private void updateAdapter()
    {
        if(recyclerView == null) {
            return;
        }

        // Create the adapter on first load or update the existing adapter with the playlist
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio134898));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position in the list
        restoreListPosition();

        // Check auto-play
        if(playlist == null || audioService == null) {
            // Without a playlist or service, the auto-play flags stay set. onServiceConnected or a
            // later playlist broadcast then performs the check.
            return;
        }
        // Auto-play runs at most once, because both flags are cleared whether or not a track was
        // started. A playing service is never interrupted, and a paused one is replaced only when
        // it holds a different playlist.
        if(autoPlayIndex >= 0) {
            boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                // Auto-play a specific track
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoPlayPending = false;
        }
        else if(autoPlayPending) {
            boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Holds PLAYLIST_MODE and REPEAT_MODE. Any component that opens the same name reads the
        // same values.
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the playlist mode.
     * @return the ShuffleMode param value
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Parameter override
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        // Playlist first
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                // Service second
                mode = audioService.getShuffleMode();
            }
            else {
                // Default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Restore list position to last first visible item
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            // Defaults to 0 on first use. These preferences belong to this activity class, unlike
            // the named file from getPlayerPreferences.
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save list position in order to restore first visible item at last position
     */
    private void saveListPosition()
    {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is RecyclerView.NO_POSITION, returned when no row is fully visible. 0 is stored
            // instead, so a restore always gets a valid index.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        // The player state and current track are stored only when there is a
                        // playlist; the list index is stored regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Check if the current playlist is playing
     * @return true if service has a playlist and it is the current one
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Check for write permission granted to allow reading/writing the Settings store
     * @return true if permission check is passed
     */
    private boolean canWriteSettings()
    {
        // Only necessary from API 23 on
        boolean canWrite = true;
        // Before API 23 the WRITE_SETTINGS permission is granted at install time, and
        // Settings.System.canWrite exists only from API 23.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Check that the device has a phone, i.e., the phone type is not none
     * @return true if the device is a phone
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as a phone. Only an explicit PHONE_TYPE_NONE counts
        // as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Check for external storage available - if not, disallow saving tracks to the SD card
     * @return true if external storage is mounted
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Show the refresh progress if the action is ready, otherwise flag the progress to start
     * when it is.
     */
    private void showRefreshAction()
    {
        // The options menu is created after onCreate, so a request made earlier only sets the
        // flag. onCreateOptionsMenu replays it, and the flag survives recreation through the saved
        // state.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh progress if the action is ready and clear the pending flag.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the track and time views
     */
    private void updatePlayerUi()
    {
        // Nothing is updated unless this activity's playlist is the one loaded in the service.
        if(audioService != null && isCurrentPlaylistPlaying()) {
            // Get the current track
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    // The title is refreshed only while trackTitleView is null. playTrack and
                    // onStop clear it so the next update fetches the new now-playing text.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String time = (currentPosition != -1)
                        ? TimeFormatter.format(currentPosition)
                        : "0:00";
                setTimeText(time);

                // Send a runnable to update the time progress if the audioService is playing still
                if(audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the runnable first keeps a single updater queued. This method runs
                    // on every bind, start and playing broadcast.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Hide or show the play buttons
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Generate a now playing text string from the track info
     * @param item the item to generate text for
     * @return the formatted text string
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title Song, artist Band, no album, year 1999 and a remote uri u give "Song
        // (Band, 1999) u", which is then passed to listening_to. With no title the uri alone is
        // used, and with neither the argument is empty.
        String nowPlayingText = "";
        if(item != null) {
            String trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;

                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    // Add the extras
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artistText;
                        if (hasAlbum) {
                            trackText += ", " + albumText;
                            if (hasYear) {
                                trackText += ", " + yearText;
                            }
                        }
                        else if (hasYear) {
                            trackText += ", " + yearText;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += albumText;
                        if (hasYear) {
                            trackText += ", " + yearText;
                        }
                    }
                    else if (hasYear) {
                        trackText += yearText;
                    }
                    trackText += ")";
                }

                // Add the URI
                if (item.isRemote()) {
                    // Only remote items reach this point. A space separates the uri from the title
                    // part.
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }

                // Should now have Title (Artist, Album, Year) followed by the URI
                nowPlayingText = trackText;
            }
            else {
                // Make a string with the URL
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Set audio content with permission check - options are ringtone, notification or alarm.
     * @param type the content type being set
     * @param index the index of the track to set
     */
    private void setAudioWithPermission(int type, int index)
    {
        // Save the pending request
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // Only the external storage write permission is checked here. The settings write
        // permission is checked before this is called from onContextItemSelected and
        // onActivityResult.
        int permission = PackageManager.PERMISSION_DENIED;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            permission = PackageManager.PERMISSION_GRANTED;
        }
        if(permission != PackageManager.PERMISSION_GRANTED) {
            // Check if the permission has been denied previously
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Rationale for save permission
                DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The negative button shares this listener, so any answer other than OK
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The saved type is reused as the request code, so the answer
                                // lands in the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                        Radio134898.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending permission
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear pending permission
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, answerListener, cancelListener);
            }
            else {
                // Can just ask for permission
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Permission OK, start the service
            switch(type) {
                // Types 1 to 3 map to the RingtoneManager types. Any other type starts nothing,
                // but the pending request is still cleared below.
                case 1:
                    // Ringtone
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Notification sound
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Alarm sound
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending permission and return
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Open a dialog to confirm WRITE_SETTINGS permission and request permission from the system.
     * @param type the content type being set
     * @param index the index of the track to set
     */
    private void showWriteSettingsRationale(int type, int index)
    {
        // Save the pending request
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        // Rationale for settings permission
        DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must match this application's id so the settings screen
                        // shows the toggle for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        // Request code 50 sends the return to onActivityResult. The pending type
                        // and index stay set until then, so the request can resume there.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending permission
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear pending permission
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, answerListener, cancelListener);
    }

    /**
     * Show the rationale for a permission request.
     * @param message the message to show as rationale
     * @param answerListener the click listener to call for the response
     * @param cancelListener the cancel listener in case the dialog is cancelled
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener answerListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, answerListener)
            .setNegativeButton(android.R.string.cancel, answerListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Display or hide the play and pause buttons based on whether the audio is currently
     * playing or not. If not playing, the play button is always shown.
     * @param playing true if audio is playing to show the pause button, false for play button
     */
    private void updatePlayButtons(boolean playing)
    {
        // Pause shows only while playing and while this playlist is the service's; otherwise play
        // shows. The buttons are looked up lazily because they sit in the inflated controls stub.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        // Play button
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the text view used to show the time progress
     * @param timeText the formatted time label text
     */
    private void setTimeText(String timeText)
    {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0) {
            // One Toast is reused, so repeated presses replace its text instead of queuing
            // separate toasts. Null or empty messages show nothing.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Return true if the given string is new, i.e., not equal to last known string
     * @param html the string to check
     * @return true if the given string is a new one
     */
    private boolean isNewHtml(String html)
    {
        // null is never new. Any other string that differs from lastHtml counts as new, including
        // while lastHtml is null.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Check that a cached file exists for the given cache file key
     * @param fileKey the cache item's file key
     * @return true if the file is present
     */
    private boolean isCachedFileAvailable(String fileKey)
    {
        // Returns false for a null or empty key or while the cache service is unbound. Otherwise
        // the file at the service's path must exist.
        return audioCacheService != null && fileKey != null && fileKey.length() > 0
                && new File(audioCacheService.getFilePath(fileKey)).exists();
    }

    private void applyThemeColors(int themeColor)
    {
        // Apply theme colors
        if(themeColor == -1) {
            // -1 means no explicit color, so the toolbar theme supplies it. If that theme
            // attribute is unset, textColor keeps its current value.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = themeColor;
        }
        // The secondary color is derived from the final text color, so it is computed after it.
        // When no toolbar theme resolves, it equals the text color.
        secondaryColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // Apply text theme
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        if(isExternalStorageMounted()) {
            // Check the source folder - can't set live stream
            AudioItem item = null;
            if (playlist != null) {
                // Get item to set
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                // item stays null for an out-of-range index, which shows the could-not-get-item
                // message.
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // Live streams are not supported - audio must be downloaded or on device
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Check that the device has a phone if ringtone selected
                        if(!isPhoneAvailable() && ringtoneType == 1) {
                            // Reached only for TYPE_RINGTONE, whose value is 1. Notification and
                            // alarm sounds need no phone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(ringtoneIntent);
                        }
                    }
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
            // Unable to set ringtone if storage not mounted
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the shuffle mode on the playlists and store it in the preferences
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        // The activity's and the service's playlist can be different objects, so both get the
        // mode.
        if(playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show the toast
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Set the repeat mode on the service and playlist and store it in the preferences
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        // The service gets the mode through its setter, while the activity's playlist field is set
        // directly.
        if(audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if(playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Show the toast
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Hand the given playlist to the audio service, carrying over the current track and player
     * state when the service already holds the same playlist.
     * @param newPlaylist the playlist to attach
     */
    private void attachPlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds the current playlist, the new one replaces it. Otherwise
                // the service keeps its own unless that matches the new one.
                if(!servicePlaylist.equals(playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first by
                    // item and then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist is not applied, and the new
                    // playlist keeps its own index.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied only when the service already had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.action.SAVE", null, this, Radio134898_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134898_playlist.json");
        // Handed over before the service starts, so the manager saves this exact instance.
        Radio134898_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking()
    {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        if(blinker != null && timeCurrentView != null) {
            blinker.stop();
            // Restores visibility in case the last tick hid the view.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    //
    // PlaylistAdapter listener interface implementation
    //

    /**
     * Interface method called when a track is clicked
     */
    @Override
    public final void onTrackClick(int position)
    {
        if(position < 0) {
            return;
        }

        playTrack(position);

        String event = getAnalyticsEvent();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Interface method to inflate a context menu on the long-click track
     * @param contextMenu the menu being inflated
     * @param position the position to inflate
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        // Track is still on the list
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Each menu entry below uses the track position as its item id, and onContextItemSelected
        // reads it back as the playlist index. The group id picks the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info.
        final AudioItem item = playlist.getItem(position);

        // Group 6 is the track info and others are below
        if(item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when isPhoneAvailable returns true, which includes
        // the case where no TelephonyManager is returned.
        if(ringtoneAllowed && isPhoneAvailable()) {
            // Set the ringtone
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            // Set the notification ringtone
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            // Set the alarm ringtone
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            // Share this song, artist, etc.
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    //
    // View.OnClickListener interface implementation
    //

    @Override
    public void onClick(View view)
    {
        if(view == null) {
            return;
        }

        int viewId = view.getId();
        if(viewId == R.id.play) {
            if(audioService != null) {
                // Start this track
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback resumes from the playlist's current index, or from 0 with no playlist.
                // The service receives this playlist first, so the index refers to it.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                String event = getAnalyticsEvent();
                String category = getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(viewId == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(viewId == R.id.prev) {
            // When this playlist is not the service's, previous and next only move the playlist's
            // own index and redraw the list; nothing is played.
            if(isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // No active playlist
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Should have a playlist
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(viewId == R.id.next) {
            // Check if a service has a playlist
            if(isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Should have a playlist - show a toast to give feedback on the button press
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(viewId == R.id.indicator_shuffle) {
            // Without a playlist the mode comes from getPlaylistMode. Any mode other than
            // SEQUENTIAL toggles back to SEQUENTIAL.
            if((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId == R.id.indicator_repeat) {
            // A null repeat mode or no playlist counts as OFF. Each click steps from OFF to
            // ONE_TRACK to ALL_TRACKS and back to OFF.
            switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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


    //
    // Material theme related methods
    //

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio134898_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    //
    // Audio service connection and bound state methods
    //

    private boolean serviceBound = false;
    /**
     * serviceBinding stays true from bindService until onStop. serviceBound is true from
     * onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBinding = false;

    /**
     * Connection to the player service
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Get the service and set flag
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Update player status now service is available
            updatePlayerUi();

            // Blink the time if the track is paused
            if(audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Merge the activity playlist and the service playlist
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist. A matching one is adopted instead,
                // so the current index and state come from the service. A different non-empty
                // playlist is left playing.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if(playlist.matches(servicePlaylist)) {
                    // The activity now shares the service's instance, so index changes on either
                    // side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // Update the adapter to show the current track now that it's set
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // This repeats the auto-play check in updateAdapter. Whichever of the two first
                // has both the playlist and the service starts the track, and the cleared flags
                // stop the other.
                if(autoPlayIndex >= 0) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Get the service and set flag
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // Migrate cached items to the new file
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The shared file is made current before the merge, so the per-activity entries end up
            // in it before that file is deleted.
            audioCacheService.mergeAndDelete("Radio134898_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // Dropped so no loader waits on a cache service that is gone.
            pendingInfoLoader = null;
        }
    };

    /**
     * A task that synchronizes cache status items with audio items in the playlist. This is done
     * to ensure that the cache item has the correct state before UI updates.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute. doInBackground reads the activity's fields from the
         * worker thread without a null check.
         */
        Radio134898 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean needAdapterRefresh = false;

            if(playlist != null && activity.audioCacheService != null) {
                boolean saveTracks = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    // Compare the service playlist with this activity's.
                    boolean sameAsService = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the current song from the service
                    AudioItem serviceItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Fix up cache entries whose files are missing and stale play states
                    int trackCount = activity.playlist.size();
                    needAdapterRefresh = false;
                    // Cancellation is checked on every track, so the cancel in onStop ends the
                    // scan early. After a cancel, AsyncTask calls onCancelled instead of
                    // onPostExecute.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentTrack = item.isSameAs(serviceItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A keep flag survives only while saving is enabled and the file
                            // exists on disk.
                            if(cacheItem.cached) {
                                // Flagged as "keep" but the file is not available - clear the flag
                                if(!(saveTracks && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needAdapterRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry without the keep flag either gains the flag,
                                // when saving is on and the file exists, or falls back to NONE.
                                if (saveTracks && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // Set the keep flag
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // Clear old cache state
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                needAdapterRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries go to the download queue only when auto-download is
                            // on and the item is downloadable and not a live stream.
                            if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Auto download next
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameAsService || !isCurrentTrack)) {
                                // Song not playing but cache says it is
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                needAdapterRefresh = true;
                            }
                        }

                        // If this track is the service's current track, update the cache state
                        if (sameAsService && isCurrentTrack) {
                            // The service's current track ends in STREAMING, PLAYING or PAUSED.
                            // When the service is stopped, the state is left as it is and no
                            // refresh is requested for that track.
                            CacheItem.CacheState newState;
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if(activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            // Playing or paused, so update the state
                            activity.audioCacheService.setItemState(uri, newState);
                            needAdapterRefresh = true;
                        }
                    }
                }
                else {
                    // Service not available - only check the downloaded files
                    int trackCount = activity.playlist.size();
                    // Without a service no play states are touched. Only keep flags and DOWNLOADED
                    // entries are reconciled.
                    needAdapterRefresh = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Check that flagged items are downloaded or flags are cleared
                            if(cacheItem.cached) {
                                if(saveTracks && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // File is downloaded ok
                                    continue;
                                }
                                // Flagged as "keep" but song is not downloaded
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if(saveTracks && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // File is okay, set to persist
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    // Don't have downloaded track, mark as new
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needAdapterRefresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed into a Boolean, which onPostExecute unboxes.
            return needAdapterRefresh;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRecyclerRefresh = (Boolean) result;
            // The list is redrawn only when at least one cache entry changed and the task was not
            // cancelled.
            if(!isCancelled() && needRecyclerRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Blinker makes the time view blink while a track is paused. This runnable is called
     * periodically to toggle the visibility so that the view "blinks".
     */
    private boolean blinkVisible = false;
    /**
     * The blinker runs only while a track of this playlist is paused. Preparing, playing and
     * stopped states stop it.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(timeCurrentView != null) {
                // Toggles on each tick, so the view can be left INVISIBLE when the blinker stops.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handler used to post UI updates from background callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * A runnable to update the seek bar and the current time text. It reposts itself every
     * second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null) {
                // Get the current song progress
                if(seekBar != null) {
                    // getPosition returns -1 when there is no position. The SeekBar clamps that to
                    // its minimum, and the label shows 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Send a runnable to update the time progress if the audioService is playing still
                    if (audioService.isPlaying()) {
                        // Reposts itself every 1000 ms only while playing. A pause or stop ends
                        // the loop, and updatePlayerUi starts it again.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Send a runnable to update the time progress if the audioService is playing still
                    if (audioService.isPlaying()) {
                        // Posted on the time view when there is no seek bar. For that reason
                        // onStop removes the runnable from both views.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * A receiver for cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * <p class="note">
         * <strong>Note:</strong> this method is called on the main thread of the process.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A receiver for audio service broadcasts. These are intended to keep the activity and audio
     * service in sync.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignore broadcasts if not the active playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // STATE must be the name of a PlaybackState constant; valueOf throws for null or
                // any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Preparing:
                        if(audioService != null) {
                            final String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Reset the seek bar
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Update the view to show the stop state
                        updatePlayButtons(false);
                        stopBlinking();
                        // The no_track message is left showing on stop; any other title is
                        // cleared.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Adjust the adapter to show the playing icon or not
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A broadcast without a position moves the bar and label to 0.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            }
            else if("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get current song, or fall back to generic "no track" text
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // Ignore new text while the service is stopped
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While the service is stopped, new text may replace the no_track message,
                        // but in any other case it blanks the title.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * A receiver for ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * A receiver for playlist management broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Apply the loaded playlist to the UI
                boolean isAttached = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // isAttached was computed before playlist is replaced, so it compares the service
                // with the old playlist. A service without a playlist counts as attached. Repeat
                // is reset to OFF and shuffle comes from getPlaylistMode on every load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio134898_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylist carries the service's current track over before updateAdapter
                    // runs its auto-play check. savePlaylist then writes the loaded playlist back.
                    attachPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if(isAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Ensure playing or paused state is correct
                    updatePlayerUi();
                    if(audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was usable, so one is built from the resource arrays by
                // expansion.
                expandPlaylist();
            }
            else if("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded, so set it up to replace the loaded one
                boolean isAttached = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio134898_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    updateAdapter();
                    if(isAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Playlist is done!
                hideRefreshAction();
            }
            else if("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Status for save is not tracked currently
            }
            else if("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING stops the
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            // Stop progress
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
     * Inflates the options menu and sets up the share and refresh actions.
     *
     * @param menu
     * 		The menu to fill
     * @return
     * 		true if a menu was added
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Conditionally include the Share button on the main menu bar
        if(shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set button style
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // No share button - just remove it from the menu
            menu.removeItem(R.id.share);
        }

        // Hide refresh option unless playlist can be updated online
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh progress that was requested before the menu existed.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Without the item, showRefreshAction only records the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This handles each of the toolbar menu button clicks
     *
     * @param item
     * 		The MenuItem selected
     * @return
     * 		true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String event;
        String category;

        switch(item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Expand playlist on demand
                saveListPosition();
                // The list position is saved before expansion replaces the playlist, so
                // updateAdapter can scroll back to it.
                expandPlaylist();

                event = getAnalyticsEvent();
                category = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share now playing song, artist, etc.
                String nowPlaying = "";
                // When the service has a track, the text comes from the service, with the uri
                // added for remote items. Otherwise it comes from the playlist's current item, and
                // an empty result falls back to the app name.
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.uri;
                    }
                }
                else {
                    // Using the playlist to generate text from track info
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Not handled: let the superclass handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An id of -1 is not a track position, so the superclass handles it.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if(groupId == 6) {
            // Show the track info
            if(playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null) {
                    pendingTrackItem = selected;
                    // Dialog 3 is the progress dialog. Its onPrepareDialog starts loading info for
                    // pendingTrackItem, and the result replaces it with dialog 2.
                    showDialog(3);
                }
            }
            // The selection is consumed even without a playlist, so it does not reach the
            // superclass.
            return true;
        }

        switch(groupId) {
            case 1:
                // Set as ringtone
                if(ringtoneAllowed) {
                    // The settings write permission is checked first. When it is absent, the
                    // rationale flow saves the request and resumes it from onActivityResult.
                    // Groups 2 and 3 follow the same pattern.
                    if(canWriteSettings()) {
                        setAudioWithPermission(1, itemId);
                    }
                    else {
                        showWriteSettingsRationale(1, itemId);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        setAudioWithPermission(2, itemId);
                    }
                    else {
                        showWriteSettingsRationale(2, itemId);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        setAudioWithPermission(3, itemId);
                    }
                    else {
                        showWriteSettingsRationale(3, itemId);
                    }
                }
                break;
            case 4:
                // Share the track
                if(shareAllowed) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null) {
                            String shareText = buildNowPlayingText(selected);
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                if(playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent and the load one from
                        // matching earlier PendingIntents. Extras such as TRACK_INDEX are ignored
                        // when PendingIntents are matched.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134898_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio134898_PlaylistManager.createLoadIntent(this, "Radio134898_playlist.json");
                        // The load intent lets the service reload the playlist file when it plays
                        // this track. Its file name must agree with the one used for LOAD in
                        // onCreate and for SAVE in savePlaylist.
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service downloads directly. Otherwise the cache
                            // service is started by intent, with AUTOPLAY and the same play intent
                            // attached.
                            if(audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if(playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // When the cache service is unbound, it is started by intent with AUTOPLAY
                        // false. When it is bound, the uri is queued directly.
                        if(audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if(playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play the track
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this playlist is the one in the service and the chosen
            // row is its current track. Otherwise nothing is sent.
            case 16:
                // Pause the current track
                if(audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if(audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Reset the cached track, stopping it first if it is playing
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track, the playback position is reset as well as
                    // the stored progress. For any other row, only the stored progress is zeroed,
                    // and that needs the cache service to be bound.
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if(playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null) {
                        if(audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(selected.uri);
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while getting the track
     * info (3).
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id) {
            case 2:
                // Inflated on every creation. trackInfoView is read later by onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both ways out of the dialog clear the flag, so prepare and save
                                // stop treating it as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removing the dialog stops the activity from recreating it. The
                            // cleanup runs only while a task is active.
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
     * Fills the track info dialog, or starts the task that gets the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            // Runs only after showTrackInfo has set showingTrackInfo. Each empty field hides its
            // heading, separator line and text.
            if(showingTrackInfo && trackInfoView != null) {
                // Set the title and labels, hide the fields that're empty
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String titleText = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackArtist != null && trackArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if(scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if(scText != null) {
                        scText.setText(trackShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if(scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if(scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll the text to the saved position
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            // The scroll range is only known after layout, so the scroll is posted
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) {
            AudioItem item = pendingTrackItem;
            if(item != null) {
                // Live streams use MetadataTask, but only when the uri differs from lastHtml.
                // Otherwise empty metadata is shown at once.
                if(item.type.isLiveStream()) {
                    // Only load the metadata if the page is a new one
                    if(isNewHtml(item.uri)) {
                        // Keep the item in case the dialog is canceled
                        pendingTrackItem = item;
                        Radio134898MetadataListener callback = new Radio134898MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Keep the item in case the dialog is canceled
                pendingTrackItem = item;
                Radio134898TrackInfoListener callback = new Radio134898TrackInfoListener(this, item);
                if(item.isAsset()) {
                    // This is an asset file - read its attributes
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String trackUri = item.uri;
                        final String folderName = playlist != null ? playlist.folder : null;
                        // Example: folder Radio134898/radio_playlist_21 and uri a.mp3 give
                        // Radio134898/radio_playlist_21/a.mp3. A null or empty folder uses the uri
                        // as it is.
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + trackUri : trackUri;
                        // openFd throws for an absent asset and for one stored compressed in the
                        // package. The catch then shows the info without tags.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Clear task and continue
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // Posted to the handler, so it runs after onPrepareDialog returns.
                            handler.post(new Radio134898TrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }

                // Get the stream info
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No track to get info for
            if(handler != null) {
                // Reached when dialog 3 is prepared with no pending item.
                handler.post(new Radio134898TrackInfoFailure(this));
            }
        }
    }

    /**
     * Display the item's metadata in the track info dialog.
     * @param item the audio item
     * @param metadata the server metadata object
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clear the task and pending item
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler == null) {
            return;
        }

        // Task callbacks may arrive off the main thread. The handler is created with the activity
        // on the main thread, so the UI work runs there.
        handler.post(new Runnable()
        {
            @Override
            public void run()
        {
            // The progress dialog is removed first, so the info dialog takes its place.
            removeDialog(3);

            // Process metadata - if we got server data then show processed data
            if(metadata == null || metadata == TrackMetadata.empty()) {
                // Just show the song title
                trackTitle = item.title;
                trackShoutcast = "";
            }
            else {
                String line = System.getProperty("line.separator");
                // Merge static title with the metadata title
                trackTitle = item.title;
                // Example: item title Radio One and song Tune give Radio One, a blank line, then
                // Tune, joined with the platform line separator.
                if(metadata.getSongTitle().length() > 0) {
                    trackTitle += line + line + metadata.getSongTitle();
                }
                // Add server status list
                trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
            }

            // Artist, album and year are always blank from this path, so their rows are hidden in
            // dialog 2.
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
            trackDescription = item.description;
            // New info starts at the top; only a recreated dialog restores a saved scroll.
            trackInfoScrollY = 0;
            showingTrackInfo = true;

            showDialog(2);

            isNewHtml(item.uri);
        }});
    }

    /**
     * Sets up the player controls, the track list and the playlist.
     *
     * @param savedInstanceState
     *            The Bundle of state information, null if this is the first run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup toolbar
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio134898_activity_title);

        // Inflate the playback controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if(inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set the click listeners of the playback buttons
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        //
        // Ui setup
        //

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView must be set before any updateAdapter call, since updateAdapter returns
        // early while it is null.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor is only passed to AppInfo.getAppName for the default share text.
        if(themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // Restore last activity state.
        boolean restoringInfoState = false;
        if(savedInstanceState != null) {

            // Restore dialog state from last config
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringInfoState = this.showingTrackInfo;

            // Restore others
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means info was loading when the activity went away. It is restored
            // so the recreated progress dialog can start the load again in onPrepareDialog.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                restoringInfoState = true;
            }

            // Restore the dialog cached track info
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore saved play state
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also caches the title view for later updates.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // Expansion settings
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the launch parameters
        Intent intent = getIntent();
        if(intent != null) {
            // Track to auto-play, or -1
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        boolean fromNotification = intent != null && intent.getBooleanExtra("fromNotification", false);
        // Auto-play happens only on a fresh launch that did not come from the notification.
        // Recreation and notification returns keep the current playback.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, no second LOAD is sent, and its broadcast delivers
        // the playlist. The expandable flags then come from the saved state, or are recomputed on
        // a fresh start.
        if(!Radio134898_PlaylistManager.isLoading(this)) {
            // Look for resources and expandable criteria
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio134898_track_types,
                    R.array.Radio134898_track_files
            );

            // If the playlist can be expanded, request it from the manager. If not, load manually
            if(playlistExpandable) {
                // Give the option to refresh the playlist
                needRefreshAction = true;

                // A saved playlist younger than a day is used unless track info is being restored
                long recentCheckMillis = !showingTrackInfo && !restoringInfoState ? 86400000L : 0L;
                // 24 h is 24 × 3600 × 1000 = 86400000 ms. A maximum age of 0 is sent while track
                // info is being restored.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.action.LOAD", null, this, Radio134898_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134898_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", recentCheckMillis);
                startService(loadIntent);
            }
            else {
                // This activity can load the playlist since the data is in resources and can't be expanded
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio134898/radio_playlist_21";
                expander = expander.fromResources(this, R.array.Radio134898_track_files,
                        R.array.Radio134898_track_titles, R.array.Radio134898_track_descriptions,
                        R.array.Radio134898_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                // If the service is not bound yet, updateAdapter returns before the auto-play
                // check, and onServiceConnected performs it.
                updateAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio134898_track_types,
                        R.array.Radio134898_track_files
                );
                this.needRefreshAction = this.playlistExpandable;
            }
            // Start refresh animation if applicable
            if(Radio134898_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the media volume control for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add content ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        // onToolbarSwatchReady recolors the controls when a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set a retain flag so callbacks know if the activity is restarting
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the item whose info is being loaded
        if(pendingTrackItem != null) {
            // The keys written here must match the reads in onCreate.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);

        // Save dialog state
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Save scroll position
        if(this.showingTrackInfo && trackInfoView != null) {
            // The scroll is read only while the info dialog is showing. Otherwise no scroll is
            // saved, and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);

        // Expandable playlist settings
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save play state
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Save the list position
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    //
    // Activity lifecycle methods
    //

    /**
     * Binds to the player service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Set the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if(!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bind while one from playTrack or an earlier start is
            // pending.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if(audioReceiver == null) {
            // Each receiver is registered once per start and released in onStop, and the null
            // checks keep it from registering twice.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register ringtone content broadcast receiver
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist management broadcast receiver
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134898.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the player UI to show play and pause buttons
        updatePlayerUi();
    }

    /**
     * The {@link #onStop()} callback is used to release any resources that do not need to be
     * maintained while not in view.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Only save if the playlist is expandable and not already being saved
        if(playlistExpandable && !Radio134898_PlaylistManager.isSaving(this)) {
            // Expandable playlists are written back on stop unless the manager is already saving.
            // Playlists built from resources are not saved here.
            savePlaylist();
        }

        // Cancel any sync task
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from player service
        if(serviceBound) {
            // Both flags are cleared so onStart binds again; audioService itself is kept until
            // onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Release audio service broadcast receiver
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Release ringtone content broadcast receiver
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Release playlist management broadcast receiver
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The updater may be queued on either view, so it is removed from both.
        if(timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if(seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clear cached views that might be updated when service callbacks aren't being listened to
        trackTitleView = null;
        // The cached views are dropped so they are looked up again after a restart. A null
        // trackTitleView also makes updatePlayerUi refresh the title.
        seekBar = null;
        // Also clears the pending progress flag. Progress shows again only after a new expansion
        // or when the manager reports expanding in onCreate.
        hideRefreshAction();
    }

    /**
     * Cancels the track info task and releases the service reference.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor)
    {
        // Set the media controls background
        if(toolbarColor != -1) {
            // -1 means no swatch color, and the controls keep their background.
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Recolor the controls
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * The {@link #onDelayedAdLoad()} callback is used to load late loaded ads
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Add content ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // 50 is the request code used when the write settings screen is opened in
            // showWriteSettingsRationale. The result code is not read; the permission is checked
            // again, and a granted request goes on to the storage permission step in
            // setAudioWithPermission.
            case 50:
                // Write settings request
                if(canWriteSettings())
                {
                    // Permission was granted, so resume pending actions if requested
                    if(pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setAudioWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                }
                else
                {
                    // Permission was denied, pending actions are canceled.
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // An interrupted request delivers empty arrays. Only a non-empty result whose first entry
        // is granted counts, and exactly one permission is requested each time.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Request codes 1, 2 and 3 are the pending permission types passed to requestPermissions.
        // These are also the context menu group ids for ringtone, notification and alarm, so the
        // three sets of numbers must stay in step.
        switch(requestCode) {
            case 1:
                // Ringtone
                if (granted) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Notification sound
                if (granted) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm sound
                if (granted) {
                    startSetRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending permission
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
