/*
 * Commands arrive through onStartCommand and are carried out on the main thread, since the static
 * playlist hooks post their work to the handler created in onCreate. play builds a fresh
 * MediaPlayer and prepares it asynchronously; onPrepared starts it, and onCompletion advances the
 * playlist and either plays the next index or stops. Every state change is mirrored into the
 * playlist and broadcast locally, together with the now-playing text and position resets. A play
 * request for a playlist the service does not hold is parked in pendingPlaylistId until
 * onPlaylistLoaded delivers that playlist.
 */
package com.mivorio.dev516441.app520548;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a station hands it, with a MediaPlayer: assets from the app, URLs from the
 * audio cache when they are downloaded there, else streamed. Commands come as intents, its state goes out
 * as local broadcasts, and its notification leads back to the station that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * setState sends these as name() strings in the STATE_CHANGED broadcast, so receivers compare
     * against the names.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Used to build every action, extra and broadcast name this service sends or reads.
     */
    private static final String PREFIX = "com.mivorio.dev516441.app520548.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String CHANNEL = "audio_playback";
    /**
     * The key under which AudioCacheService registers the shared cache map that getCachedPath
     * consults.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    // The running service, for the playlist managers' hooks
    private static volatile AudioService instance;

    /**
     * Read from the PLAY intent, keeping the previous value when the extra is absent, and echoed
     * in every STATE_CHANGED broadcast.
     */
    public int playerType;
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;
    private Handler handler;
    /**
     * Id of a playlist that a play request is waiting for, or null; pendingTrackIndex is the index
     * to start once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * A playlist manager has read a station's saved playlist: a play request that waits for it goes on
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile instance is read once, so the rest of the call uses one service even if
        // onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads for any other id, or arriving when nothing is pending, are ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager has expanded a station's playlist: a stopped service drops its copy, which is out of
     * date, and takes the new one from the station
     */
    static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = instance;
        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a stopped service drops its copy; during playback or pause the old
                    // playlist is kept.
                    if (service.state == PlaybackState.Stopped && source.matches(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0; on older versions the channel id
        // passed to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only if no newer service has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // Without a TRACK_INDEX extra it plays the held playlist's current index, or 0 when no
            // playlist is held.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Example: holding playlist "A" while the intent names "B" takes this path; naming "A"
            // or giving no id plays the index directly.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Played from outside the station: have its manager load the playlist, see onPlaylistLoaded
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(PREFIX + "extra.TITLE");
                setNowPlayingText(title != null ? title : "");
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null) {
                        // With no load intent the request stays pending until some other caller
                        // delivers the playlist through onPlaylistLoaded.
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // If the load cannot be sent, the pending request is dropped so that a later
                    // load does not start playback unexpectedly.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playlist handed over while stopped starts at once when autoStart is set; during
        // playback it is only stored until the next play.
        if (autoStart && playlist != null && state == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    /**
     * Whether the service starts playing a playlist as soon as it is handed over
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in the current track in milliseconds, -1 when there is none (or it is a live stream)
     */
    public int getPosition() {
        // currentItem is always set when the player exists in these states, because play assigns
        // it before creating the player.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) && !currentItem.type.isLiveStream()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Starts the current track over
     */
    public void resetPosition() {
        // Seeking is limited to Playing and Paused, the states in which the player has finished
        // preparing.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void play(int index) {
        // Having no playlist, or an empty one, makes any play request a no-op.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index 7 in a five-track playlist falls back to track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resuming the same item object that is paused just restarts the existing player, without
        // preparing it again.
        if (state == PlaybackState.Paused && playlist.getItem(index) == currentItem && player != null) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released first, so the service never holds two players at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // The playlist folder prefixes the asset name, for example folder "songs" and uri
                // "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                // A downloaded copy is preferred; streaming is true only when the cache has no
                // usable file.
                String cachedPath = getCachedPath(currentItem.uri);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            // The foreground notification is posted before the asynchronous prepare, and
            // onPrepared continues from here.
            setState(PlaybackState.Preparing);
            startForeground(R.id.audio_playback_notification, buildNotification());
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopWithError(e.getMessage());
        }
    }

    private void pause() {
        // Pausing works only while Playing; a request during Preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Avoids a second Stopped broadcast when playback is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        broadcastPosition(0);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // An index of -1 after advancing marks the end of the playlist, which stops the service;
        // any other index is played.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stopWithError(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
        return true;
    }

    private void stopWithError(String message) {
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    // The downloaded copy of a URL in the shared audio cache, if there is one
    private String getCachedPath(String uri) {
        // The cache may not be registered yet, and the index can say a file is downloaded after it
        // has been deleted, so the file's existence is checked too.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Mirrored into the playlist so that its station can read the playback state without
        // asking the service.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcaster.sendBroadcast(intent);
    }

    // Leads back to the station that owns the playlist (its id is the station's class name)
    private Notification buildNotification() {
        // Called only from play after its null and empty checks, so playlist is set here.
        Intent stationIntent = new Intent().setClassName(this, playlist.id);
        stationIntent.putExtra("fromNotification", true);
        stationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, stationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }
}
