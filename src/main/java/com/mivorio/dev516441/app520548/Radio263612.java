/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and plays it
 * through a bound AudioService. The playlist is built straight from resource arrays or, when
 * expandable, comes from a playlist manager service that reports load and expand results as local
 * broadcasts. Each new playlist is reconciled with the service's own copy and given to the list
 * adapter. Player state, position and now-playing text come back through a second receiver that
 * updates the controls. onStart binds and registers receivers and onStop undoes both, so
 * broadcast-driven updates arrive only between them.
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
 * The activity passes itself three times to the PlaylistAdapter constructor, so track taps and
 * long-press menus come back to onTrackClick and onCreateTrackContextMenu here. The control
 * buttons set in onCreate use onClick.
 */
public class Radio263612 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * use here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * These two fields hold a sound request across a permission round trip. The code is 1, 2 or 3
     * (ringtone, notification, alarm, matching the context menu groups) and the index is the
     * playlist position. -1 in either field means nothing is pending; the dialog, settings-screen
     * and permission callbacks reset both when they finish.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private final Handler handler = new Handler();
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * onServiceConnected or updateListAdapter, whichever first sees both a playlist and a bound
     * service. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh launch not flagged fromNotification, and asks for track 0 when the
     * service is idle. It is cleared once consumed and is false after recreation.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Track info dialog state. These fields are written to the saved-instance bundle and read back
     * in onCreate, so an open dialog or an unfinished fetch (pendingTrackInfoItem non-null) can be
     * rebuilt by onPrepareDialog after recreation.
     */
    AudioItem pendingTrackInfoItem;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch behind progress dialog 3, or null when there is none. The progress
     * dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewUrl treats a URL equal to this value as not new, so no live-stream metadata is fetched
     * for it. It is restored from the LastBad7Html bundle key. volatile makes writes visible
     * across threads.
     */
    volatile String lastBadHtml;
	/**
	 * Flags that are saved and restored. playlistExpandable means the track list comes from the
	 * playlist manager. startProgressWhenReady defers the refresh spinner until the menu exists.
	 * needRefreshAction keeps the refresh item in the options menu.
	 */
	private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. When the service holds a matching, non-empty playlist,
     * onServiceConnected replaces this field with the service's instance, so both sides then
     * change the same object.
     */
    private Playlist playlist;
    /**
     * Comes from the cache service binder. While it is null, the cache actions send intents to
     * AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheConnectionTask cacheLoader;
    private CacheSyncTask cacheTask;

    /**
     * serviceBinding marks a bindService call in progress, so onStart does not bind a second time
     * before onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
		public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service. audioService is null-checked below
            // before any use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // This runs before the playlists are reconciled, so it only acts when the service
            // already holds a playlist matching this one.
            refreshPlaybackUi();
            // A service paused on this activity's playlist makes the elapsed time blink, the same
            // as a Paused broadcast does.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

			// First choice: use the playlist the service has
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // and the adapter is pointed at the same object. A non-empty service playlist
                    // that does not match is left in place, and this activity keeps its own
                    // separate list.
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
                    // The service has no playlist or an empty one, so it takes this activity's
                    // list; autostart is switched off, so playback does not begin here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Idle means there is nothing to interrupt: the service is stopped, or paused on
                // some other playlist. Example: paused on a different list gives idle true, and
                // auto-play starts. Paused on this same list gives false, and the user's paused
                // track is kept.
                boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame);
                // Each auto-play request is dropped after this check even when the service was
                // busy, so it is attempted at most once.
                if (autoPlayTrackIndex >= 0) {
                    if (idle)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
		public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Selects audio_cache.dat as the cache service's current file before the
            // activity-specific file name is passed to mergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio263612_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // cacheLoader is dropped together with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    
    /**
     * toolbarColor keeps the last swatch color from onToolbarSwatchReady. themeColor uses -1 to
     * mean not resolved yet; onCreate fills it from the app accent color.
     */
    private int toolbarColor;
    int themeColor = -1;
    /**
     * applyTheme applies this tint to the controls. Both tints start at the same fixed value and
     * are replaced once a toolbar theme or swatch color is available.
     */
    private int currentTintColor = -536870913;
    private int secondaryTintColor = -536870913;
    
    private AudioService audioService;
    /**
     * Each receiver is registered with the LocalBroadcastManager in onStart, then unregistered and
     * nulled in onStop. A non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * View lookups are cached lazily and nulled in onStop (and trackTitleView also in playTrack),
     * so they are found again later. A null trackTitleView also tells refreshPlaybackUi to reload
     * the now-playing title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private ImageButton playButton;
    /**
     * The blinker flips this on each tick to flash the elapsed time while playback is paused.
     */
    private boolean progressBlinkVisible = false;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each flag both adds its context menu entry and allows the matching action in
     * onContextItemSelected. The ringtone entry also requires phone service.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * showToast reuses this single Toast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * The last text given to setTrackTitle, kept even when no view exists. It is saved in the
     * bundle, and the receiver compares it with the no_track string.
     */
    private String statusText;

    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;

    private View trackInfoView;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Supplies the shuffle mode given to each playlist built, loaded or expanded here. As written,
     * it returns SEQUENTIAL, the value the local variable starts with.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Builds the share text. It starts with the title, adds any non-empty artist, album and year
     * in parentheses, and appends the URI for remote items, all wrapped in the listening_to format
     * string. Example: title Jazz One, empty artist, album Live, year 1999 gives Jazz One (Live,
     * 1999), followed by the item's uri if it is remote. Without a title, the URI alone is used. A
     * null item, or one with neither title nor URI, gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackText = "";

        if (item != null) {
            String nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String country = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasCountry = (country != null) && (country.length() > 0);

                // Parts are joined with commas in the fixed order artist, album, year. The
                // branches only decide which part comes first, so no leading comma appears.
                if (hasArtist || hasAlbum || hasCountry) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasCountry)
                            nowPlaying += ", " + country;
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasCountry)
                            nowPlaying += ", " + country;
                    }
                    else {
                        if (hasCountry)
                            nowPlaying += country;
                    }

                    nowPlaying += ")";
                }

                // Remote items get their URI appended even when they have a title.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }

                trackText = nowPlaying;
            }
            else {
                String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0))
                    trackText = item.uri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second permission step for setting a sound; it records the request first. If storage write
     * permission is already granted, it calls setTrackAs at once. If Android wants a rationale, it
     * asks the user first; otherwise it requests the permission directly. The request code is the
     * sound code, so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void setTrackAsSound(int permCode, int trackIndex)
    {
        pendingPermissionCode = permCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK goes on to the request. Cancel, any other button and
                            // dismissal all drop the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingPermissionCode becomes the request code.
                                    // The fields stay set until onRequestPermissionsResult reads
                                    // pendingTrackIndex and clears them.
                                    ActivityCompat.requestPermissions(Radio263612.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                    break;
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permCode);
            }
        }
        else {
            // Permission codes 1, 2 and 3 map to sound types 1, 2 and 4
            switch (permCode) {
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    setTrackAs(trackIndex, 4);
                    break;
            }

            // The synchronous path is finished, so the pending request is cleared. Codes outside 1
            // to 3 do nothing but are cleared as well.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Turns a finished track info fetch into the info dialog. It clears the task and pending item
     * at once, so a later save does not restart the fetch. Then, on the handler's thread, it
     * removes progress dialog 3, fills the trackInfo fields and shows dialog 2, whose contents
     * onPrepareDialog builds from those fields.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
				public void run() {
                    // removeDialog discards the cached progress dialog, so the next showDialog(3)
                    // creates a fresh one.
                    removeDialog(3);

                    final String trackTitle;
                    final String shoutcast;
                    // The identity check means that only null or the shared empty instance count
                    // as no metadata. The dialog then shows just the item title and no listener
                    // section.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        String nl = System.getProperty("line.separator");

                        // Example: item title Station One and song title Track A give Station One,
                        // two line separators, then Track A, so the song appears as its own
                        // paragraph.
                        if (metadata.getSongTitle().length() > 0)
                            trackTitle = item.title + nl + nl + metadata.getSongTitle();
                        else
                            trackTitle = item.title;

                        // Builds five lines: online or offline depending on whether status is
                        // non-zero, current and unique listeners, peak, max, and bitrate. The
                        // lines are separated, with no separator after the last one.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl);
                        sb.append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(nl);
                        sb.append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(nl);
                        sb.append(getString(R.string.metadata_bitrate,
                            metadata.bitrate));
                        shoutcast = sb.toString();
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those rows. The
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top. onSaveInstanceState replaces this
                    // value with the live scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }});
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. Callers have already stored newPlaylist in playlist, so the equals test checks
     * whether the service's list equals the new one. A service list that neither equals nor
     * matches the new one is left alone. With a matching list, the current index is carried over
     * and the service's playback state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first as an item, then by URI. Example: service index 3, but the current
                    // item sits at position 5 in newPlaylist, so newPlaylist gets index 5. If it
                    // is not found, -1 fails isValidIndex and the index is left unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Copied so that saveListState stores the service's actual state under
                // playerState.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist; only the non-matching case returns
            // before this point.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, which may be the same
     * object. It stores the enum name under PLAYLIST_MODE in the shared player preferences with a
     * synchronous commit, and shows the message as a toast when one is given. Menu items pass null
     * and change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        // Save the shuffle mode to the player preferences
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Works like setShuffleMode but for repeat. The service is told through setRepeatMode rather
     * than by editing its playlist, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Save the repeat mode to the player preferences
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument. Back-button
     * presses and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        alert.show();
    }

    /**
     * Pause is shown and play hidden only when refresh is true and the service holds this
     * playlist; in every other case play is visible. refreshPlaybackUi passes the service's
     * isPlaying, while the receiver passes a fixed value for each state.
     */
    private void updateControlVisibility(boolean refresh)
    {
        boolean showPlayer = false;

        if (refresh && isPlaylistPlaying())
            showPlayer = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPlayer)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlayer)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for null and for the URL in lastBadHtml. onPrepareDialog fetches live-stream
     * metadata only for URLs that pass.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * First permission step on Android M and later. It asks the user, then opens the system
     * write-settings screen for this package with request code 50. When that screen closes,
     * onActivityResult resumes with the stored code and index.
     */
    private void requestWriteSettingsPermission(int permCode, int trackIndex)
    {
        pendingPermissionCode = permCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package in this URI picks which app's write-settings toggle the
                            // system screen shows, so it has to equal the application package.
                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app520548"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the tint and applies it to the play, pause and stop icons and to the title and time
     * text. A resolvedTop of -1 asks for the toolbar theme's text color; if that theme attribute
     * is missing, the previous currentTintColor stays. secondaryTintColor is derived from the
     * chosen tint through the same toolbar theme.
     */
    private void applyTheme(int resolvedTop)
    {
        if (resolvedTop == -1) {
            // Using theme color instead
            int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                resolvedTop = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                currentTintColor = resolvedTop;
            }
        }
        else
            currentTintColor = resolvedTop;

        secondaryTintColor = currentTintColor;
        int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarResId), currentTintColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(currentTintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(currentTintColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(currentTintColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(currentTintColor);

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
            stopImageView.setColorFilter(currentTintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Last step for setting a ringtone, notification or alarm sound. Checks run in order, and each
     * failure shows a long toast and returns: external storage mounted, playlist present, valid
     * index with an item, not a live stream, and a phone radio when the type is the ringtone type.
     * Then SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAs(int trackIndex, int type)
    {
        boolean external = isExternalStorageMounted();
        // getSoundTypeName throws for any type other than the three RingtoneManager constants, so
        // callers pass only 1, 2 or 4.
        if (!external) {
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem item = null;
        if (playlist == null) {
            Toast toast = Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);

        if (item == null) {
            Toast toast = Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Type 1 is RingtoneManager.TYPE_RINGTONE. Notification and alarm sounds are allowed
        // without telephony.
        if (!hasPhoneService() && (type == 1)) {
            Toast toast = Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Marks trackIndex as current, then looks the item up through the adapter. Without an adapter
     * item or a service, only the index changes. Otherwise the playlist goes to the service, which
     * is started with the play action and the index. The UI is then refreshed, or, if not yet
     * bound, the service is bound and onServiceConnected does the refresh.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached view makes refreshPlaybackUi reload the now-playing title for the
            // new track, since it only sets the title while this is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The service was already started above; binding reconnects the UI, and
                // serviceBinding keeps onStart from binding again in the meantime.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored first, so the text survives in the bundle even before the view exists.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4) to display
     * strings. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }

        if (stringId == 0)
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

        return getString(stringId);
    }

    /**
     * Before Android M, writing system settings needed no runtime grant, so it reports true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
     * devices without a cellular radio, returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only or removed storage fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Example: returns radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The playlist
     * built here carries the folder, automatic source, shuffle mode, repeat OFF and the class name
     * as its id, the same id the resource-built playlist in onCreate gets. It reaches the manager
     * through setCurrentPlaylist, while the intent carries only resource ids, the JSON file name
     * and a save request. The result returns as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which can collapse the spinner shown at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio263612_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio263612/radio_playlist_4";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio263612_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio263612_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio263612_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio263612_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio263612_track_types);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
            "Radio263612_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. Auto-play needs both a playlist and a bound service, so it is tried here
     * and in onServiceConnected, using the same idle test; whichever runs with both present
     * performs it and clears the request.
     */
    private void updateListAdapter()
    {
        if (recyclerView == null)
            return;

        if (null == recyclerView.getAdapter())
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio263612));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            boolean servicePlaylistSame = false;

            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                servicePlaylistSame = playlist.matches(servicePlaylist);
                boolean paused = audioService.isPaused();
                if (audioService.isStopped() || (paused && !servicePlaylistSame))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                servicePlaylistSame = playlist.matches(servicePlaylist);
                boolean paused = audioService.isPaused();
                if (audioService.isStopped() || (paused && !servicePlaylistSame))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared between activities through its fixed file name, unlike getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences(
            "com.mivorio.dev516441.app520548.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads the position saved by saveListState from this activity's own preferences, defaulting
     * to 0 when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's playback state name and current index. Does nothing before the layout manager
     * exists.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Playing here means the service holds a playlist matching this one, whatever its state, so a
     * paused or stopped service still counts. Every broadcast handler and several control actions
     * depend on this test.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id is the action;
     * onContextItemSelected decodes both. Invalid positions get no menu at all. A null item gets a
     * generic header and no track info entry.
     */
    @Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio263612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now held
     * and a request is pending, the flow resumes at the storage-permission step; otherwise the
     * request is dropped. super is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                        setTrackAsSound(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the service this playlist and its current index; pause and stop go straight to
     * the service. Previous and next go through the service when it holds this playlist; otherwise
     * they move the local index and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Without a playlist, the service is asked for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev: {
                boolean isPlaylist = isPlaylistPlaying();
                if (isPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // This list is not in the service, so only the highlighted track moves and
                    // nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            }
            case R.id.next: {
                boolean isPlaylist = isPlaylistPlaying();
                if (isPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // A null repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The item id carries the track position set by onCreateTrackContextMenu; -1 marks menus from
     * elsewhere. Group ids: 6 track info, 1 to 3 sound setting, 4 share, 12 queue download, 11
     * download then play, 19 delete cached file, 13 cancel download, 14 and 15 play, 16 pause, 17
     * stop, 18 reset progress. Handled groups return true even when a precondition skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // onPrepareDialog(3) reads this field to start the fetch, so it must be
                        // set before showDialog.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // The write-settings permission is checked first; setTrackAsSound then deals
                    // with storage permission.
                    if (canWriteSettings())
                        setTrackAsSound(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setTrackAsSound(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setTrackAsSound(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to the app name when the built text is empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast toast = Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A bound cache service queues the download directly; otherwise the
                        // request goes out as a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this track through AudioService with
                        // its index, player type, playlist id, the manager's action prefix and a
                        // title. It also carries a second PendingIntent that reloads the playlist
                        // from its JSON file. Each PendingIntent uses its own RequestCodes.next()
                        // value, since PendingIntents with equal intents are told apart only by
                        // request code.
                        int requestCode = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String notificationTitle = audioItem.title;
                        intent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null)
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID",
                                playlistToPlay.id);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio263612_PlaylistManager.getActionPrefix());
                        if ((notificationTitle != null) && !notificationTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", notificationTitle);
                        // The service may need to reload the playlist before playing
                        Intent loadIntent = Radio263612_PlaylistManager.createLoadIntent(this,
                            "Radio263612_playlist.json");
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                            intent, 0);
                        // The play PendingIntent goes to the bound cache service's download call,
                        // or else rides along in the DOWNLOAD intent with AUTOPLAY true.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast toast = Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service holds this playlist and this row is its
                // current track; otherwise the entry does nothing.
                boolean isPlaylist = (audioService != null) && (playlist != null) &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                if (isPlaylist) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                boolean isPlaylist = (audioService != null) && (playlist != null) &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                if (isPlaylist) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Resets listening progress. For the service's current track, the player position
                // is reset as well. For any track, the stored progress in the cache service is set
                // to 0 when that service is bound. When neither applies, nothing changes and the
                // rows are not redrawn.
                if ((audioService != null) && (playlist != null)) {
                    boolean anyTracks = false;

                    boolean isPlaylist = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (isPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        anyTracks = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        anyTracks = true;
                    }

                    if (anyTracks) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before updateListAdapter or restoreListScroll can run.
     * Saved state is restored before the playlist decision, because pending track info changes the
     * age limit sent to the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio263612_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // NO_ID lets the inflated controls keep the id their layout root already has instead
            // of taking an id from the stub.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved, in which case the accent color is used.
        if (themeColor == -1)
        	themeColor = AppInfo.getAccentColor(this);
        
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or an unfinished fetch both count as pending track info.
            trackInfoPending = showingTrackInfo;
            // These bundle keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
				0);
			
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last shown title back before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is set only for a fresh launch not flagged fromNotification, while the
        // AutoPlayTrack index above is read from the intent on every creation.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. Its result
        // arrives through the receiver registered in onStart.
        boolean refreshing = Radio263612_PlaylistManager.isLoadingOrExpanding(this);
        if (!refreshing) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio263612_track_types,
                R.array.Radio263612_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file is accepted up to 86,400,000 ms old (24 x 60 x 60 x 1000, one
                // day). When track info is showing or pending, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000L : 0L;

                intent = new Intent("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.action.LOAD",
                    null, this, Radio263612_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                    "Radio263612_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
                startService(intent);
            }
            else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once, without a manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio263612/radio_playlist_4";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                    R.array.Radio263612_track_files,
                    R.array.Radio263612_track_titles,
                    R.array.Radio263612_track_descriptions,
                    R.array.Radio263612_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                updateListAdapter();
            }
        }
        else {
            // On a fresh start these flags are computed here; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio263612_track_types,
                    R.array.Radio263612_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu may not exist yet, so showRefreshAction may only set startProgressWhenReady
            // for onCreateOptionsMenu to apply later.
            if (Radio263612_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        
        // Default tint until onToolbarSwatchReady supplies a color.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 an indeterminate progress dialog.
     * onPrepareDialog fills their contents each time they are shown. OK or cancel on the info
     * dialog clears showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears the pending item, so
                // no info dialog follows and none is restored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned as an always-visible action with its icon. The refresh item stays
     * only when needRefreshAction is set; its reference is kept for the spinner, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so it does not run on after destruction, and the service reference is
     * dropped.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, then expands the playlist again. Repeat items act
     * only when there is a playlist. Share prefers the service's now-playing text, ignoring the
     * no_track placeholder, and appends the URI of a remote current item. Failing that it builds
     * the text from the playlist's current item, and empty text falls back to the app name.
     * Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.refresh: {
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.goto_current_track: {
                result = true;

                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        String userMessage = audioItem.uri;
                        text += userMessage;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    text = buildNowPlayingText(playlist.getCurrentItem());
                if (text.length() == 0) {
                    String trackTitle = AppInfo.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, trackTitle);
                }
                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent2);

                result = true;
                break;
            }
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Saves the scroll position and playback index whenever the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Case 2 fills the info dialog from the trackInfo fields. Each optional section shows its
     * heading, divider and text only for non-empty text, and hides all three otherwise. Case 3
     * starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (!showingTrackInfo || (trackInfoView == null))
                    break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after layout, restoring the saved position. It
                        // only runs when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
								public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch metadata only for a new URL. Otherwise the dialog opens
                    // at once with empty metadata and shows just the title.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            Radio263612MetadataListener trackInfoTaskListener = new Radio263612MetadataListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(trackInfoTaskListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else
                            showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                    else {
                        // For items that are not live, assets go to AssetTrackInfoTask as a file
                        // descriptor, and other URIs go to StreamInfoTask.
                        pendingTrackInfoItem = item;
                        Radio263612TrackInfoListener trackInfoTaskListener = new Radio263612TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoTaskListener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // Radio263612/radio_playlist_4 and uri a.mp3 give
                                // Radio263612/radio_playlist_4/a.mp3. A null or empty folder
                                // leaves the uri unchanged.
                                String pathPrefix = playlist != null ? playlist.folder : null;
                                if ((pathPrefix != null) && !"".equals(pathPrefix))
                                    path = pathPrefix + "/" + path;
                                assetTrackInfoTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // Radio263612TrackInfoWithoutTags is posted for this item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio263612TrackInfoWithoutTags(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item to fetch, Radio263612TrackInfoFailure is posted.
                    if (handler != null) {
                        handler.post(new Radio263612TrackInfoFailure(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from setTrackAsSound and map to RingtoneManager types 1, 2 and
        // 4. An empty grantResults, which Android delivers for an interrupted request, or a denial
        // does nothing. Pending state is cleared for every code, including codes passed to the
        // base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change recreation; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the track info state and the flags that onCreate reads back, under the same keys.
        // The scroll position is read from the dialog's scroll view only while it is showing;
        // otherwise no scroll key is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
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
     * Binds to the player service unless a bind is already done or pending, registers the three
     * local receivers, then refreshes the controls for whatever the service already holds.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 3
            // travel in the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The LocalBroadcastManager delivers only broadcasts sent through it inside this
            // process.
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter listenerFilter = new IntentFilter("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listenerFilter.addAction("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listenerFilter.addAction("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listenerFilter.addAction("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listenerFilter.addAction("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.ERROR");
            listenerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, listenerFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Saves the playlist, cancels cache syncing, unbinds, unregisters the receivers and stops
        // the progress ticks. Views are then forgotten so they are looked up again after the next
        // start.
        super.onStop();

        // Skipped while the manager is saving or expanding, so a second write of the same file is
        // not started while one is under way.
        if (playlistExpandable && !Radio263612_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // serviceBinding is cleared along with serviceBound, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Ticks may be queued on either view, so both are cleared.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred request for it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int lightColor)
    {
        // -1 means no swatch color, so the controls keep their background. lightColor still goes
        // to applyTheme, where -1 falls back to the toolbar theme's text color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyTheme(lightColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Acts only when the service holds this playlist. The title is reloaded only while
     * trackTitleView is null, and a position of -1 shows 0:00. While playing, any queued tick is
     * removed before a new one is posted, so a single one-second progress chain runs.
     */
    private void refreshPlaybackUi()
    {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(timeText);
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * When the refresh item exists, expanding its action view shows progress at once. Otherwise
     * startProgressWhenReady stays true for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        boolean needProgress = true;

        if (refreshMenuItem != null) {
            needProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = needProgress;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist. The SAVE intent carries only
     * the file name, the same JSON file that the LOAD and EXPAND requests use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.action.SAVE",
            null, this, Radio263612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
            "Radio263612_playlist.json");
        Radio263612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache records with the files on disk and with the player's state for every
     * playlist track. doInBackground reads the owner's fields off the UI thread and returns
     * whether any record changed, and onPostExecute then redraws the list. The loops stop early on
     * cancel, which onStop triggers.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Radio263612 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean anyChanged = false;

            Playlist playlist = owner.playlist;
            if ((playlist == null) || (owner.audioCacheService == null))
                return anyChanged;

            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (owner.audioService != null) {
                boolean isPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                // When the service holds another playlist, isPlaylist is false, so no record gets
                // a live playing state and any PLAYING or STREAMING record is reset to STOPPED.
                AudioItem currentItem = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = owner.playlist.size();
                for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem item = owner.audioCacheService.getItem(url);
                            // A cached flag is kept only while caching is enabled and the file
                            // exists at the cache service's path; otherwise it is cleared.
                            if (item.cached) {
                                boolean cacheFileExists = cacheEnabled &&
                                    (owner.audioCacheService != null) && (item.fileName != null) &&
                                    (item.fileName.length() > 0) &&
                                    (new File(owner.audioCacheService.getFilePath(item.fileName)).exists());
                                if (!cacheFileExists) {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    anyChanged = true;
                                }
                            }
                            else {
                                // A DOWNLOADED record that is not flagged gets the flag when its
                                // file exists and is reset to NONE otherwise. Either way it counts
                                // as a change.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled &&
                                        (owner.audioCacheService != null) && (item.fileName != null) &&
                                        (item.fileName.length() > 0) &&
                                        (new File(owner.audioCacheService.getFilePath(item.fileName)).exists());
                                    if (cacheFileExists) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // With auto-download on, QUEUED records of downloadable, non-live
                            // items are queued again.
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                (cacheState == CacheItem.CacheState.STREAMING) ) {
                                if (!isPlaylist || !isCurrent) {
                                    // Items marked as playing that are not the current track are reset
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused; a stopped service leaves the record as it is
                        // through continue. This step also runs for URLs the cache does not track.
                        if (isPlaylist && isCurrent) {
                            CacheItem.CacheState cacheState;
                            if (owner.audioService.isPlaying())
                                cacheState = owner.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            else if (owner.audioService.isPaused())
                                cacheState = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            owner.audioCacheService.setItemState(url, cacheState);
                            anyChanged = true;
                        }
                    }
                }
            }
            else {
                // Without a bound player, only the file-flag reconciliation runs.
                int trackCount = owner.playlist.size();
                for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem item = owner.audioCacheService.getItem(url);
                            if (item.cached) {
                                boolean cacheFileExists = cacheEnabled &&
                                    (owner.audioCacheService != null) && (item.fileName != null) &&
                                    (item.fileName.length() > 0) &&
                                    (new File(owner.audioCacheService.getFilePath(item.fileName)).exists());
                                if (!cacheFileExists) {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    anyChanged = true;
                                }
                            }
                            else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled &&
                                        (owner.audioCacheService != null) && (item.fileName != null) &&
                                        (item.fileName.length() > 0) &&
                                        (new File(owner.audioCacheService.getFilePath(item.fileName)).exists());
                                    if (cacheFileExists) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list is redrawn only when something changed.
            boolean anyChanged = result.booleanValue();
            if (isCancelled() || !anyChanged)
                return;

            if (owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but ignores all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {

            }
            else if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                // Stopped resets the seek bar, time and controls, ends blinking with the time
                // visible, and blanks the title unless it already shows no_track. Preparing shows
                // the new title and the pause button, starting from zero. Playing reruns
                // refreshPlaybackUi, which restarts the progress ticks. Paused shows play and
                // starts the blink. The rows are redrawn after every state.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updateControlVisibility(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlVisibility(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    case Playing: {
                        refreshPlaybackUi();

                        updateControlVisibility(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                        updateControlVisibility(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only once it has been looked up; the time text is updated
                // either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    String timeText;
                    seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    String timeText;
                    timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the player is stopped, incoming text is
                // blanked when the current title is anything other than no_track. Example:
                // stopped, title Song A, incoming Song A gives an empty title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    // Show "not playing" string instead
                    nowPlaying = getString(R.string.no_track);
                else if (!(audioService == null) &&
                    (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a null message is ignored.
                String message = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists produced by the playlist manager. Loaded and expanded playlists get
     * repeat OFF and the default shuffle mode, are reconciled with the service and shown. A loaded
     * playlist is also saved back to its file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or still matches the old one, and in that case the new list is pushed
                // to the service below.
                boolean servicePlaying = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio263612_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and the display unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    // expandPlaylist asks for SAVE_AFTER_EXPANDING, so only the loaded branch
                    // saves here.
                    savePlaylist();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // Restarts the blink when the service is paused on the new list.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was loaded, so the list is rebuilt from resources,
                // which also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist expandedPlaylist = Radio263612_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app520548.Radio263612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING collapses
                // the spinner; other errors leave it as it is.
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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

    /**
     * One-second progress tick. It updates the seek bar when present and otherwise only the time
     * text, showing 0:00 for position -1. It reposts itself on the same view only while the
     * service is playing, so the chain ends when playback stops. onStop removes it from both
     * views.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Blink step used while paused: each tick flips the elapsed time between visible and
     * invisible. For other states the receiver stops it and forces the view visible, so the time
     * is not left hidden after a pause ends.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });
}
