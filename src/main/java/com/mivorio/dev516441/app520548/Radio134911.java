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

public class Radio134911 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static final String LIST_INDEX = "listIndex";
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    private static MivorioActivity.ParentChecker themeChecker;
    private static boolean animateEnabled;

	static 
	{
		themeChecker = new MivorioActivity.ParentChecker();
		animateEnabled = true;
	}

    private int controlsBackgroundColor;
    private String c;
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private boolean boundCacheService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View track_info_view;
    int track_info_scroll_y;
    String track_info_title;
    String track_info_album;
    String track_info_artist;
    String track_info_year;
    String track_info_shoutcast;
    String track_info_description;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String Last_07;
    private boolean l_expandable;
    private boolean pending_autoplay;
    private boolean retaining_instance;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean should_refresh;
    boolean is_track_info_showing;
    private Playlist playlist;
    private CacheConnectionTask cacheConnectionTask;
    private SeekBar seekbar;
    private TextView currentTimeView;
    private TextView tracktitleView;
    private ImageButton playBtn;
    private ImageButton pauseBtn;
	private ImageButton stopBtn;
    int shareSourceId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int controlsColor = -536870913;
    private int blendedControlsColor = -536870913;
    private boolean boundPlayer = false;
    private boolean is_binded = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    private final Handler mHandler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
        {
            audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceRef.get();
            boundPlayer = true;
            updatePlaybackState();
            if ((audioService != null) && (isPlayingThisPlaylist())
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                boolean bool = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if ((audioService.isStopped()) || (audioService.isPaused()) && (!bool))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pending_autoplay = false;
                    return;
                }
                if (pending_autoplay) {
                    if ((audioService.isStopped()) || (audioService.isPaused()) && (!bool))
                        playTrackAt(0);
                    pending_autoplay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName)
        {
            boundPlayer = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceRef.get();
            boundCacheService = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio134911_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName)
        {
            boundCacheService = false;
            cacheConnectionTask = null;
        }
    };

    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekbar != null) {
                int res = audioService.getPosition();
                if (res != -1) {
                    seekbar.setProgress(res);
                    setCurrentTimeText(formatTime(res));
                } else {
                    seekbar.setProgress(res);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekbar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            int res = audioService.getPosition();
            if (res != -1)
                setCurrentTimeText(formatTime(res));
            else
                setCurrentTimeText("0:00");
            if (audioService.isPlaying())
                currentTimeView.postDelayed(progressUpdater, 1000L);
        }
    };

    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void requestSetSound(int paramInt1, int paramInt2)
    {
        pendingRequestCode = paramInt1;
        pendingTrackIndex = paramInt2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                    {
                        switch (paramAnonymousInt)
                        {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio134911.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
            return;
        }
        switch (paramInt1)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
                setAsSound(paramInt2, 1);
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                setAsSound(paramInt2, 2);
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                setAsSound(paramInt2, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, metadata);
                    track_info_scroll_y = 0;
                    is_track_info_showing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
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
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            track_info_title = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            track_info_title = item.title;
            shoutcastText = "";
        }
        track_info_shoutcast = shoutcastText;
        track_info_artist = "";
        track_info_album = "";
        track_info_year = "";
        track_info_description = item.description;
    }

    private void showPermissionRationale(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    private void updatePlaybackControls(boolean paramBoolean)
    {
        boolean playing = paramBoolean && isPlayingThisPlaylist();
        if (playBtn == null)
            playBtn = ((ImageButton)findViewById(R.id.play));
        if (playBtn != null) {
            if (playing) {
                playBtn.setVisibility(View.GONE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
            }
        }
        if (pauseBtn == null)
            pauseBtn = ((ImageButton)findViewById(R.id.pause));
        if (pauseBtn != null) {
            if (playing) {
                pauseBtn.setVisibility(View.VISIBLE);
            } else {
                pauseBtn.setVisibility(View.GONE);
            }
        }
    }

    // Cached files are only usable when the cache service is bound and the file is still on disk.
    private boolean isCachedFileAvailable(String paramString)
    {
        return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(audioCacheService.getFilePath(paramString)).exists());
    }

    private boolean shouldFetchMetadata(String paramString)
    {
        return (paramString != null) && (!paramString.equals(Last_07));
    }

    private static String formatTime(int paramInt)
    {
        return TimeFormatter.format(paramInt);
    }

    private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
    {
        pendingRequestCode = paramInt1;
        pendingTrackIndex = paramInt2;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                switch (paramAnonymousInt) {
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                        startActivityForResult(localIntent, SETTINGS_PERMISSION_REQUEST);
                        break;
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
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

    private void showToast(String paramString)
    {
        if ((paramString != null) && (paramString.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(paramString);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int paramInt)
    {
        if (paramInt == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            controlsColor = paramInt;
        }
        blendedControlsColor = controlsColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            blendedControlsColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlsColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(controlsColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(controlsColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(int paramInt2, int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(paramInt2)) {
                    item = playlist.getItem(paramInt2);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (soundType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(i);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String paramString)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null)
            currentTimeView.setText(paramString);
    }

    private void playTrackAt(int paramInt)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(paramInt);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null ? adapter.getItem(paramInt) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            localIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", paramInt);
            startService(localIntent);
            tracktitleView = null;
            if (!boundPlayer) {
                is_binded = true;
                bindService(localIntent, playbackConnection, 1);
                return;
            }
            updatePlaybackState();
        }
    }

    private void setTrackTitle(String paramString)
    {
        c = paramString;
        if (tracktitleView == null) {
            tracktitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (tracktitleView != null)
            tracktitleView.setText(paramString);
    }

    private String getSoundTypeName(int paramInt)
    {
        int i;
        switch (paramInt) {
            case 1:
                i = R.string.ringtone;
                break;
            case 2:
                i = R.string.notification_sound;
                break;
            case 4:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
        }

        return getString(i);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private void reloadPlaylist()
    {
        Intent localIntent = new Intent("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio134911_PlaylistManager.class);
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.folder = "Radio134911/radio_playlist_28";
        localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getPlaylistMode();
        localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistExpander.id = getClass().getName();
        Radio134911_PlaylistManager.setLoadedPlaylist(localPlaylistExpander.build());
        localIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134911_track_files);
        localIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134911_track_titles);
        localIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134911_track_descriptions);
        localIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134911_track_types);
        localIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134911_playlist.json");
        localIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        showRefreshButton();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134911));
        } else {
            PlaylistAdapter localAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localAdapter != null)
                localAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0) {
                boolean bool = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused()) && (!bool))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!pending_autoplay)
                    return;
                boolean bool = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused()) && (!bool))
                    playTrackAt(0);
            }
            pending_autoplay = false;
        }
    }

    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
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

    private void restoreScrollPosition()
    {
        SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            int i = localSharedPreferences.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(i);
        }
    }

    private void saveListState()
    {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt(LIST_INDEX, i);
                    if (playlist != null) {
                        localEditor.putString("playerState", playlist.playbackState.name());
                        localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress()
    {
        if (seekbar == null) {
            seekbar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekbar != null) {
            seekbar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean hasTelephony()
    {
        TelephonyManager res = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (res == null) || (res.getPhoneType() != 0);
    }

    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshButton()
    {
        boolean bool;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            bool = false;
        } else {
            bool = true;
        }
        progressPending = bool;
    }

    private void hideRefreshButton()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updatePlaybackState()
    {
        if ((audioService != null) && (isPlayingThisPlaylist()))
        {
            if (audioService.hasTrack())
            {
                if (tracktitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int res = audioService.getPosition();
                setCurrentTimeText(res != -1 ? TimeFormatter.format(res) : "0:00");
                if ((audioService.isPlaying()) && (currentTimeView != null))
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlaybackControls(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        Intent i = new Intent("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.SAVE", null, this, Radio134911_PlaylistManager.class);
        i.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134911_playlist.json");
        Radio134911_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    @Override
	public final void onTrackClick(int paramInt)
    {
        if (paramInt < 0)
            return;
        playTrackAt(paramInt);
        getEventName();
        getActivityTitleForAnalytics();
    }

	@Override
	public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
	{
		if ((playlist != null) && (playlist.isValidIndex(paramInt)))
		{
			AudioItem res = playlist.getItem(paramInt);
			if (res != null) {
				paramContextMenu.setHeaderTitle(res.title);
				paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
			}
			else {
				paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) {
				paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
	protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio134911_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
	public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity()
    {
	    return false;
	}

    @Override
	protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
	public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
    {
        if (paramInt1 == SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
    }

    @Override
	public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
	public void onClick(View paramView)
    {
        if (paramView == null)
            return;
        int i = paramView.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                localIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                localIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(localIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            Playlist.RepeatMode localRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (localRepeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem paramMenuItem)
    {
        int i = paramMenuItem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(paramMenuItem);
        int groupId = paramMenuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    gettingTrackInfoItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        boolean recordEvent = false;
        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSetSound(SET_RINGTONE_PERMISSION_REQUEST, i);
                    else
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, i);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSetSound(SET_NOTIFICATION_PERMISSION_REQUEST, i);
                    else
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, i);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSetSound(SET_ALARM_PERMISSION_REQUEST, i);
                    else
                        requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, i);
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent localIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String str = getNowPlayingText(item);
                            if (str.length() == 0)
                                str = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                            localIntent = new Intent("android.intent.action.SEND");
                            localIntent.setType("text/plain");
                            localIntent.putExtra("android.intent.extra.TEXT", str);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (localIntent != null)
                        startActivity(localIntent);
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent localIntent2 = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        localIntent2.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", i);
                        localIntent2.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            localIntent2.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", currentPlaylist.id);
                        localIntent2.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", Radio134911_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            localIntent2.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        Intent localIntent1 = Radio134911_PlaylistManager.buildLoadIntent(this, "Radio134911_playlist.json");
                        localIntent2.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localIntent1, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, localIntent2, 0);
                        if (service != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            recordEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;

            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            case 14:
            case 15:
                playTrackAt(i);
                recordEvent = true;
                break;

            case 16:
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean bool = false;
                    if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(i), 0);
                        bool = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(i), 0);
                        bool = true;
                    }
                    if (bool) {
                        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                        if (localAdapter != null)
                            localAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(paramMenuItem);
        }

        if (recordEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
	public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);

	    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Radio134911_activity_title);

        ViewStub localVS = (ViewStub)findViewById(R.id.music_controls);
        if (localVS != null) {
            localVS.setLayoutResource(R.layout.radio_controls);
            localVS.setInflatedId(View.NO_ID);
            if (localVS.inflate() == null) {
                localVS.setVisibility(View.GONE);
            }
        }

        if (playBtn == null) {
            playBtn = ((ImageButton)findViewById(R.id.play));
        }
        if (playBtn != null) {
            playBtn.setOnClickListener(this);
        }
        if (pauseBtn == null) {
            pauseBtn = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseBtn != null) {
            pauseBtn.setOnClickListener(this);
        }
        if (stopBtn == null) {
            stopBtn = ((ImageButton)findViewById(R.id.stop));
        }
        if (stopBtn != null) {
            stopBtn.setOnClickListener(this);
        }

        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getAccentColor(this);
        }

        // Set when a track info dialog was open or being prepared before the restart.
        boolean trackInfoPending;
        if (paramBundle != null) {
            trackInfoPending = paramBundle.getBoolean("ShowingTrackInfo");
            is_track_info_showing = trackInfoPending;
            Last_07 = paramBundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) paramBundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            track_info_title = paramBundle.getString("TrackInfoTitle");
            track_info_album = paramBundle.getString("TrackInfoAlbum");
            track_info_artist = paramBundle.getString("TrackInfoArtist");
            track_info_year = paramBundle.getString("TrackInfoYear");
            track_info_shoutcast = paramBundle.getString("TrackInfoShoutcast");
            track_info_description = paramBundle.getString("TrackInfoDescription");
            track_info_scroll_y = paramBundle.getInt("TrackInfoScrollY", 0);
            c = paramBundle.getString("StatusText");
            if (c != null) {
                setTrackTitle(c);
            }
            progressPending = paramBundle.getBoolean("StartProgressWhenActionReady");
            should_refresh = paramBundle.getBoolean("NeedRefreshAction");
            l_expandable = paramBundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent localIntent = getIntent();
        boolean fromNotification;
        if (localIntent != null) {
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = localIntent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        pending_autoplay = (paramBundle == null) && (!fromNotification);
        if (!Radio134911_PlaylistManager.isLoading(this)) {
            l_expandable = Playlist.isExpandable(this, R.array.Radio134911_track_types, R.array.Radio134911_track_files);
            if (l_expandable) {
            	should_refresh = true;
                long l = (!is_track_info_showing) && (!trackInfoPending) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.action.LOAD", null, this, Radio134911_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134911_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
                localPlaylistExpander.folder = "Radio134911/radio_playlist_28";
                localPlaylistExpander = localPlaylistExpander.fromResources(this, R.array.Radio134911_track_files, R.array.Radio134911_track_titles, R.array.Radio134911_track_descriptions, R.array.Radio134911_track_types);
                localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                localPlaylistExpander.shuffleMode = getPlaylistMode();
                localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
                localPlaylistExpander.id = getClass().getName();
                playlist = localPlaylistExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (paramBundle == null) {
            	l_expandable = Playlist.isExpandable(this, R.array.Radio134911_track_types, R.array.Radio134911_track_files);
                should_refresh = l_expandable;
            }
            if (Radio134911_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display localDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (localDisplay != null)
            lastRotation = localDisplay.getRotation();
        applyToolbarColor(-1);
    }

    @Override
	protected Dialog onCreateDialog(int paramInt)
    {
        Dialog localObject;
        switch (paramInt) {
            case DIALOG_TRACK_INFO:
                this.track_info_view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                localObject = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.track_info_view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                is_track_info_showing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                                is_track_info_showing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                localObject = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                localObject = super.onCreateDialog(paramInt);
                break;
        }
        return localObject;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu paramMenu)
    {
        MenuInflater localMIF = getMenuInflater();
        localMIF.inflate(R.menu.radio_list_options_menu, paramMenu);
        if (shareVisible)
        {
            MenuItem localMI = paramMenu.findItem(R.id.share);
            if (localMI != null) {
                localMI.setShowAsAction(2);
                if (localMI != null) {
                    localMI.setShowAsAction(2);
                    localMI.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            paramMenu.removeItem(R.id.share);
        }
        if (should_refresh) {
            refreshMenuItem = paramMenu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            paramMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(localMIF, paramMenu, false);
    }

    @Override
	public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
	    super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		boolean flagHandled;

		switch (paramMenuItem.getItemId())
		{
			case R.id.goto_current_track:
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	flagHandled = true;
			    break;

		    case R.id.refresh:
		    	saveListState();
                reloadPlaylist();
			    getEventName();
			    getActivityTitleForAnalytics();
			    flagHandled = true;
			    break;

		    case R.id.repeat_mode_all:
		        if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	flagHandled = true;
		        } else {
			        flagHandled = false;
			    }
			    break;

		    case R.id.repeat_mode_off:
		        if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.OFF, null);
		        	flagHandled = true;
		        } else {
			        flagHandled = false;
			    }
			    break;

		    case R.id.repeat_mode_single:
		        if (playlist != null) {
		        	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	flagHandled = true;
		        } else {
			        flagHandled = false;
			    }
			    break;

		    case R.id.share:
		    {
		        String str = "";
		        if ((audioService != null) && (audioService.hasTrack())) {
		            String currentTitle = audioService.getNowPlayingText();
		            if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track))))
		                str = getString(R.string.listening_to, currentTitle);
		            AudioItem currentItem = audioService.getCurrentItem();
		            if ((currentItem != null) && (currentItem.isRemote())) {
		                if (str.length() > 0)
		                    str = str + " ";
		                str = str + currentItem.uri;
		            }
		        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		            str = getNowPlayingText(playlist.getCurrentItem());
		        }
		        if (str.length() == 0)
		            str = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
		        Intent localIntent = new Intent("android.intent.action.SEND");
		        localIntent.setType("text/plain");
		        localIntent.putExtra("android.intent.extra.TEXT", str);
		        startActivity(localIntent);
		        flagHandled = true;
		        break;
		    }

		    case R.id.shuffle_mode_off:
		    	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		        flagHandled = false;
		        break;

		    case R.id.shuffle_mode_on:
		    	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		        flagHandled = false;
		        break;

		    case R.id.stop:
			    if (audioService != null) {
				    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			    }
			    flagHandled = true;
			    break;

			default:
		    	flagHandled = false;
			    break;
		}

		return flagHandled || super.onOptionsItemSelected(paramMenuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
	  	retaining_instance = false;
	}

    @Override
	protected void onPrepareDialog(int paramInt, Dialog paramDialog)
    {
	    super.onPrepareDialog(paramInt, paramDialog);
	    if (paramInt == DIALOG_TRACK_INFO) {
	        if ((is_track_info_showing) && (track_info_view != null)) {
	            TextView localTextView1 = (TextView)track_info_view.findViewById(R.id.title_text);
	            if (localTextView1 != null)
	                localTextView1.setText((track_info_title != null) && (track_info_title.length() > 0) ? track_info_title : getString(R.string.track_has_no_title));
	            View localView1 = track_info_view.findViewById(R.id.artist_heading);
	            View localView2 = track_info_view.findViewById(R.id.artist_line);
	            TextView localTextView2 = (TextView)track_info_view.findViewById(R.id.artist_text);
	            if ((track_info_artist != null) && (track_info_artist.length() > 0)) {
	                if (localView1 != null)
	                    localView1.setVisibility(View.VISIBLE);
	                if (localView2 != null)
	                    localView2.setVisibility(View.VISIBLE);
	                if (localTextView2 != null) {
	                    localTextView2.setText(track_info_artist);
	                    localTextView2.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (localView1 != null)
	                    localView1.setVisibility(View.GONE);
	                if (localView2 != null)
	                    localView2.setVisibility(View.GONE);
	                if (localTextView2 != null) {
	                    localTextView2.setVisibility(View.GONE);
	                }
	            }
	            View localView3 = track_info_view.findViewById(R.id.album_heading);
	            View localView4 = track_info_view.findViewById(R.id.album_line);
	            TextView localTextView3 = (TextView)track_info_view.findViewById(R.id.album_text);
	            if ((track_info_album != null) && (track_info_album.length() > 0)) {
	                if (localView3 != null)
	                    localView3.setVisibility(View.VISIBLE);
	                if (localView4 != null)
	                    localView4.setVisibility(View.VISIBLE);
	                if (localTextView3 != null) {
	                    localTextView3.setText(track_info_album);
	                    localTextView3.setVisibility(View.VISIBLE);
	                }
	            } else {
	                if (localView3 != null)
	                    localView3.setVisibility(View.GONE);
	                if (localView4 != null)
	                    localView4.setVisibility(View.GONE);
	                if (localTextView3 != null) {
	                    localTextView3.setVisibility(View.GONE);
	                }
	            }
	            View localView5 = track_info_view.findViewById(R.id.year_heading);
	            View localView6 = track_info_view.findViewById(R.id.year_line);
	            TextView localTextView4 = (TextView)track_info_view.findViewById(R.id.year_text);
	            if ((track_info_year != null) && (track_info_year.length() > 0)) {
	                if (localView5 != null)
	                    localView5.setVisibility(View.VISIBLE);
	                if (localView6 != null)
	                    localView6.setVisibility(View.VISIBLE);
	                if (localTextView4 != null)
	                {
	                    localTextView4.setText(track_info_year);
	                    localTextView4.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (localView5 != null) {
	                    localView5.setVisibility(View.GONE);
	                }
	                if (localView6 != null) {
	                    localView6.setVisibility(View.GONE);
	                }
	                if (localTextView4 != null) {
	                    localTextView4.setVisibility(View.GONE);
	                }
	            }
	            View localView7 = track_info_view.findViewById(R.id.shoutcast_heading);
	            View localView8 = track_info_view.findViewById(R.id.shoutcast_line);
	            TextView localTextView5 = (TextView)track_info_view.findViewById(R.id.shoutcast_text);

	            if ((track_info_shoutcast != null) && (track_info_shoutcast.length() > 0)) {
	                if (localView7 != null) {
	                    localView7.setVisibility(View.VISIBLE);
	                }
	                if (localView8 != null) {
	                    localView8.setVisibility(View.VISIBLE);
	                }
	                if (localTextView5 != null) {
	                    localTextView5.setText(track_info_shoutcast);
	                    localTextView5.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (localView7 != null) {
	                    localView7.setVisibility(View.GONE);
	                }
	                if (localView8 != null) {
	                    localView8.setVisibility(View.GONE);
	                }
	                if (localTextView5 != null) {
	                    localTextView5.setVisibility(View.GONE);
	                }
	            }

	            View localView9 = track_info_view.findViewById(R.id.description_heading);
	            View localView10 = track_info_view.findViewById(R.id.description_line);
	            TextView localTextView6 = (TextView)track_info_view.findViewById(R.id.description_text);
	            if ((track_info_description != null) && (track_info_description.length() > 0)) {
	                if (localView9 != null)
	                    localView9.setVisibility(View.VISIBLE);
	                if (localView10 != null)
	                    localView10.setVisibility(View.VISIBLE);
	                if (localTextView6 != null) {
	                    localTextView6.setText(track_info_description);
	                    localTextView6.setVisibility(View.VISIBLE);
	                    final ScrollView localScrollView = (ScrollView)track_info_view.findViewById(R.id.scrollview);
	                    if (localScrollView != null) {
	                        localScrollView.post(new Runnable() {
	                            @Override
	                            public final void run() {
	                                localScrollView.scrollTo(0, track_info_scroll_y);
	                            }
	                        });
	                    }
	                }
	            }
	            else {
	                if (localView9 != null) {
	                    localView9.setVisibility(View.GONE);
	                }
	                if (localView10 != null) {
	                    localView10.setVisibility(View.GONE);
	                }
	                if (localTextView6 != null) {
	                    localTextView6.setVisibility(View.GONE);
	                }
	            }
	        }
	    } else if (paramInt == DIALOG_PROGRESS) {
	        AudioItem item = this.gettingTrackInfoItem;
	        if (item != null) {
	            if (item.type.isLiveStream()) {
	                if (shouldFetchMetadata(item.uri)) {
	                    this.gettingTrackInfoItem = item;
	                    Radio134911MetadataListener callback = new Radio134911MetadataListener(this, item);
	                    MetadataTask shoutcastTask = new MetadataTask(callback);
	                    trackInfoTask = shoutcastTask;
	                    shoutcastTask.execute(new String[]{item.uri});
	                    return;
	                }
	                showTrackInfo(item, TrackMetadata.empty());
	                return;
	            }
	            this.gettingTrackInfoItem = item;
	            Radio134911TrackInfoListener callback = new Radio134911TrackInfoListener(this, item);
	            if (item.isAsset()) {
	                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
	                trackInfoTask = assetTask;
	                try {
	                    String url = item.uri;
	                    String folder = playlist != null ? playlist.folder : "Radio134911/radio_playlist_28";
	                    String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
	                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    trackInfoTask = null;
	                    this.gettingTrackInfoItem = null;
	                    if (mHandler != null) {
	                        mHandler.post(new Radio134911TrackInfoWithoutTags(this, item));
	                    }
	                }
	                return;
	            }
	            StreamInfoTask urlTask = new StreamInfoTask(callback);
	            trackInfoTask = urlTask;
	            urlTask.execute(new String[]{item.uri});
	            return;
	        }
	        if (mHandler != null) {
	            mHandler.post(new Radio134911TrackInfoFailure(this));
	        }
	    }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu paramMenu)
    {
        return super.onPrepareOptionsMenu(paramMenu);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] paramArrayOfString, int[] paramArrayOfInt)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, paramArrayOfString, paramArrayOfInt);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
	protected void onRestart()
    {
        super.onRestart();
        if (l_expandable)
            AdManager.refresh();
    }

    @Override
	protected void onRestoreInstanceState(Bundle paramBundle)
    {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
	public void onResume()
    {
	    super.onResume();
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance()
    {
	    retaining_instance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	public void onSaveInstanceState(Bundle paramSavedInstanceState)
    {
        super.onSaveInstanceState(paramSavedInstanceState);
        if (gettingTrackInfoItem != null) {
            paramSavedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        paramSavedInstanceState.putString("LastBad7Html", Last_07);
        paramSavedInstanceState.putBoolean("ShowingTrackInfo", is_track_info_showing);
        if ((is_track_info_showing) && (track_info_view != null)) {
            View localScrollView = track_info_view.findViewById(R.id.scrollview);
            if (localScrollView != null) {
                track_info_scroll_y = localScrollView.getScrollY();
                paramSavedInstanceState.putInt("TrackInfoScrollY", track_info_scroll_y);
            }
        }
        paramSavedInstanceState.putString("TrackInfoTitle", track_info_title);
        paramSavedInstanceState.putString("TrackInfoAlbum", track_info_album);
        paramSavedInstanceState.putString("TrackInfoArtist", track_info_artist);
        paramSavedInstanceState.putString("TrackInfoYear", track_info_year);
        paramSavedInstanceState.putString("TrackInfoShoutcast", track_info_shoutcast);
        paramSavedInstanceState.putString("TrackInfoDescription", this.track_info_description);
        paramSavedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        paramSavedInstanceState.putBoolean("NeedRefreshAction", should_refresh);
        paramSavedInstanceState.putBoolean("PlaylistIsExpandable", l_expandable);
        paramSavedInstanceState.putString("StatusText", c);
    }

    @Override
	public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!boundPlayer) && (!is_binded))
        {
            is_binded = true;
            Intent paramBundle = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            paramBundle.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(paramBundle, playbackConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter paramIntentFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            paramIntentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            paramIntentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            paramIntentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            paramIntentFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            paramIntentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, paramIntentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter paramBundle = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            paramBundle.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            paramBundle.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, paramBundle);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter paramBundle = new IntentFilter("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            paramBundle.addAction("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            paramBundle.addAction("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            paramBundle.addAction("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            paramBundle.addAction("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.ERROR");
            paramBundle.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, paramBundle);
            }
        }
        updatePlaybackState();
    }

    @Override
	public void onStop()
    {
        super.onStop();
        if ((l_expandable) && (!Radio134911_PlaylistManager.isSaving(this)))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (boundPlayer) {
            unbindService(playbackConnection);
            boundPlayer = false;
            is_binded = false;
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
        if (seekbar != null) {
            seekbar.removeCallbacks(progressUpdater);
        }
        tracktitleView = null;
        seekbar = null;
	    hideRefreshButton();
    }

    @Override
	protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
    {
        if (paramInt1 != -1) {
            controlsBackgroundColor = paramInt1;
            LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (localLinearLayout != null) {
                localLinearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(paramInt2);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String s = paramIntent.getAction();
            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String s = paramIntent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                boolean playlist_is_playing = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode tmp_repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode tmp_shuffle_mode = getPlaylistMode();
                Playlist tmp_playlist = Radio134911_PlaylistManager.getLoadedPlaylist();
                if (tmp_playlist != null) {
                    playlist = tmp_playlist;
                    playlist.repeatMode = tmp_repeat_mode;
                    playlist.shuffleMode = tmp_shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlist_is_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                reloadPlaylist();
                return;
            }
            if ("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                boolean playlist_is_playing = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode tmp_repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode tmp_shuffle_mode = getPlaylistMode();
                Playlist tmp_playlist = Radio134911_PlaylistManager.getLoadedPlaylist();
                if (tmp_playlist != null) {
                    playlist = tmp_playlist;
                    playlist.repeatMode = tmp_repeat_mode;
                    playlist.shuffleMode = tmp_shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlist_is_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshButton();
                return;
            }
            if ((!"com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s))
                    && ("com.mivorio.dev516441.app520548.Radio134911.PlaylistManager.broadcast.ERROR".equals(s))) {
                String input = paramIntent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (input != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(input);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context paramContext, Intent paramIntent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String s = paramIntent.getAction();

        	if (!isPlayingThisPlaylist())
        	{
        		return;
        	}

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(s))
            {
                String state_string = paramIntent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                paramIntent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state_string))
                {
                    case Preparing:
                	    if (audioService != null)
                	    {
                		    setTrackTitle(audioService.getNowPlayingText());
                	    }
                        updatePlaybackControls(true);
                        stopBlinking();
                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlaybackControls(false);
                        stopBlinking();
                        if (c != null && !c.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackState();
                        updatePlaybackControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                		updatePlaybackControls(false);
                		startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(s))
            {
                if (seekbar != null)
                {
                    int tmp = paramIntent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(tmp);
                    setCurrentTimeText(formatTime(tmp));
                    return;
                }
                int i = paramIntent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(i));
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String now_playing_text = paramIntent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if (now_playing_text == null || now_playing_text.length() == 0)
                    now_playing_text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && c != null && !c.equals(getString(R.string.no_track)))
                    now_playing_text = "";
                setTrackTitle(now_playing_text);
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(s))
            {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(s))
            {
                String str = paramIntent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (str == null)
                    return;
                setTrackTitle(str);
            }
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        Radio134911 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int k = 0; (k < count) && (!isCancelled()); k++)
                    {
                        AudioItem curItem = activity.playlist.getItem(k);
                        if (curItem == null)
                            continue;
                        String curUrl = curItem.uri;
                        boolean isCurrent = curItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(curUrl))
                        {
                            CacheItem curCacheItem = activity.audioCacheService.getItem(curUrl);
                            if (curCacheItem.cached)
                            {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(curCacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(curUrl, false);
                                    changed = true;
                                }
                            }
                            else if (curCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(curCacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(curUrl, true);
                                else
                                    activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = curCacheItem.state;
                            if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((curItem.isDownloadable()) && (!curItem.type.isLiveStream()))
                                    activity.audioCacheService.queueDownload(curItem.uri);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isActive) || (!isCurrent)))
                            {
                                activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if ((isActive) && (isCurrent))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int j = 0; (j < count) && (!isCancelled()); j++)
                    {
	                    AudioItem localAudioItem = activity.playlist.getItem(j);
	                    if (localAudioItem == null)
		                    continue;
	                    String curUrl = localAudioItem.uri;
	                    if (!activity.audioCacheService.isTracked(curUrl))
		                    continue;
	                    CacheItem curCacheItem = activity.audioCacheService.getItem(curUrl);
	                    if (curCacheItem.cached)
	                    {
		                    if (cacheEnabled && activity.isCachedFileAvailable(curCacheItem.fileName))
			                    continue;
		                    activity.audioCacheService.setItemFlag(curUrl, false);
	                    }
	                    else
	                    {
		                    if (curCacheItem.state != CacheItem.CacheState.DOWNLOADED)
			                    continue;
		                    if (cacheEnabled && activity.isCachedFileAvailable(curCacheItem.fileName))
			                    activity.audioCacheService.setItemFlag(curUrl, true);
		                    else
			                    activity.audioCacheService.setItemState(curUrl, CacheItem.CacheState.NONE);
	                    }
	                    changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
	    protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            Boolean paramBoolean = (Boolean)paramObject;
            if ((!isCancelled()) && (paramBoolean) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            }
        }
    }
}
