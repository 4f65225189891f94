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
import android.graphics.Color;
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

public class Radio134876
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so every instance of this screen shares one ParentChecker; isParentReachable passes
     * it this activity together with the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();


    /**
     * Set while the activity is being retained across a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Broadcast manager for local Intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receiver for messages from AudioService. Possible messages are:
     *  - "com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED"
     *  - "com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED"
     *  - "com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED"
     *  - "com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED"
     *  - "com.mivorio.dev516441.app520548.broadcast.ERROR"
    */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receiver for messages from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for messages from PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * Playlist being played.
     */
    private Playlist playlist;

    /**
     * Binding to AudioService to use MediaPlayer and other resources held there.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; onStop
     * calls unbindService only while this is set, and playTrack checks it to decide whether to
     * bind again.
     */
    private boolean serviceBound = false;
    /**
     * Keeps onStart from calling bindService a second time while a bind is still pending; onStop
     * clears it after unbinding so the next onStart binds again, and playTrack sets it when it
     * binds on its own.
     */
    private boolean serviceBindRequested = false;
    /**
     * AudioService can only be driven once this connection has delivered the service, so
     * onServiceConnected is also where a requested autoplay finally starts if refreshTrackList
     * could not start it earlier.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder that holds the service in serviceRef;
            // the steps below still check audioService for null before they use it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Brings the title, elapsed time and play/pause buttons up to date right away;
            // refreshPlaybackState does nothing unless the service is already playing this
            // screen's playlist.
            refreshPlaybackState();

            // Starts the blinking time display for a paused session of this playlist, which is the
            // same thing the Paused state broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so it receives this screen's playlist with the
                // same player type value 3 that onStart sends as the PLAYER_TYPE extra, and with
                // autostart set false.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Load the service with our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the two playlists match, the activity adopts the service's instance and
                    // points the adapter at it, so the list shows the service's own current index
                    // and playback state rather than a second copy's.
                    if (playlist.matches(servicePlaylist)) {
                        // The service already holds this playlist: use its copy.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Evaluated after the hand-over above, so it is true only when the service still
                // holds a playlist that does not match this one.
                boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
                // An explicit AutoPlayTrack index from the launching intent wins over the generic
                // first-track autoplay. Either one plays only if the service is stopped, or paused
                // on another playlist, so a playing session or one paused on this playlist is left
                // alone. Both flags are cleared afterwards so a later rebind does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start the playlist from its first track.
                    if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; onDestroy is where audioService itself is set to
        // null.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };


    /**
     * Binding to AudioCacheService to use resources held there.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks the AudioCacheService binding; set in onServiceConnected and cleared in
     * onServiceDisconnected of cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Cleared together with cacheBound when the cache service disconnects.
     */
    private CacheConnectionTask pendingLoader;
    /**
     * On connect it keeps the service reference, selects "audio_cache.dat" as the current cache
     * file and then calls mergeAndDelete with this screen's own "Radio134876_cache.dat", in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134876_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Task that syncs the cache state with the playlist.
     */
    private CacheSyncTask refreshTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before onStart runs, because onStart registers all three receivers on this
        // manager and onStop unregisters them on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio134876_activity_title);

        // Inflate the radio control panel.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // Swaps the control stub for the radio_controls layout; setInflatedId(View.NO_ID) leaves
        // the inflated view without an id of its own, and the stub is hidden if inflate returns
        // null.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while still null and gets this activity as its click
        // listener; onClick then dispatches on the clicked view's id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize the list of songs.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares the RecyclerView's own size independent of its contents, so adapter changes do
        // not force it to re-measure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not yet resolved; it is later passed to AppInfo.getAppName
        // when share text needs a fallback.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getAccentColor(this);
        }

        Intent intent;
        boolean fromNotification = false;
        // A non-null bundle means the activity is being recreated; each value is read back under
        // the same key that onSaveInstanceState writes, including the "LastBad7Html" key.
        boolean restoredInfo = savedInstanceState != null;
        boolean gettingTrackInfo = false;
        if (restoredInfo) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track-info fetch was running, so gettingTrackInfo is
            // set and the playlist load below is asked for a max age of 0 instead of the usual
            // limit.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status line is written back to the title view at once, since no
            // broadcast repeats it after recreation.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if ((intent = getIntent()) != null) {
            // Check if the intent gives a track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // When started from the now-playing notification, don't autoplay.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay should only occur on fresh starts, not when recreating after a configuration change.
        autoPlayPending = !restoredInfo && !fromNotification;

        // Only when the manager is neither loading nor expanding does this screen decide how to
        // get its playlist; otherwise the playlist is left to arrive through
        // PlaylistManagerReceiver, and just the refresh flags are set here.
        if (!Radio134876_PlaylistManager.isLoadingOrExpanding(this)) {
            // The answer depends only on the track-type and track-file resource arrays, and it
            // decides whether the playlist comes from the manager's JSON file or is built in
            // place.
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio134876_track_types,
                    R.array.Radio134876_track_files);
            // An expandable playlist gets the refresh menu item (needRefresh) and is loaded
            // asynchronously from "Radio134876_playlist.json" by the manager service.
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is 0 when track info is shown or being fetched, and 86400000
                // otherwise, which is 24 hours in milliseconds; it is sent as the
                // MAX_AGE_MILLISECS extra.
                long timeLimit;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    // Track info is shown or being loaded.
                    timeLimit = 0;
                } else {
                    timeLimit = 86400000L;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.LOAD", null, this,
                        Radio134876_PlaylistManager.class);
                loadIntent.putExtra(
                        "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                        "Radio134876_playlist.json");
                loadIntent.putExtra(
                        "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        timeLimit);
                startService(loadIntent);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same folder is set in loadPlaylistResources, and onPrepareDialog prefixes it
                // to asset names when it opens a track's file.
                expander.folder = "Radio134876/radio_playlist_10";
                // The four arrays are read as parallel lists: files, titles, descriptions and
                // types.
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Radio134876_track_files,
                        R.array.Radio134876_track_titles,
                        R.array.Radio134876_track_descriptions,
                        R.array.Radio134876_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                // New playlists start with getPlayMode's shuffle mode and repeat OFF; the id is
                // the class name, the same value loadPlaylistResources gives its playlist.
                resources.shuffleMode = getPlayMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                // Attaches or updates the adapter and, if the service is already bound, may start
                // the requested autoplay.
                refreshTrackList();
            }
        } else {
            // After recreation the restored flags are kept as they were; on a fresh start both
            // flags take the expandability result.
            if (!restoredInfo) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio134876_track_types,
                        R.array.Radio134876_track_files);
            }
            // showRefreshAction runs before the options menu exists, so refreshItem is still null;
            // it only sets progressWhenReady, and onCreateOptionsMenu expands the spinner later.
            if (Radio134876_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout here; onDelayedAdLoad repeats the same call on the same
        // container.
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        // Records the rotation of the default display at creation time, or keeps -1 if there is no
        // display.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply the theme colors to the music control panel.
        applyThemeColor(Color.WHITE);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start so a change made in the preferences while this screen was stopped
        // takes effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates AudioService if needed; the START action and
        // player type 3 travel in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so every start/stop cycle registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs after the receivers are in place; before the binding completes audioService may be
        // null, and the call then does nothing.
        refreshPlaybackState();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the first fully visible row plus the playlist's playback state and current index
        // to this activity's preferences, which refreshTrackList reads back through
        // restoreListPosition.
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally empty.
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marked before returning the superclass's retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // Saves only an expandable playlist, and only when the manager is not already saving or
        // expanding it.
        if (playlistExpandable && !Radio134876_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel(true) may interrupt the worker thread; CacheSyncTask also checks isCancelled
        // before each item and in onPostExecute.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Both binding flags are reset together so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressRunnable reposts itself on whichever view exists, so it is removed from both the
        // time view and the seek bar.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Nulled so the next setTitleText looks the view up again; refreshPlaybackState also
        // rewrites the title only while titleView is null, so after a restart the title is
        // refreshed from the service.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressWhenReady, so a stopped screen does not
        // expand the spinner when its menu is rebuilt.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Stops a running track-info fetch so its listener does not post a dialog for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Drops the service reference before the superclass tears the activity down.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
        { super.onDelayedAdLoad();
        // The same ad load as onCreate, repeated when the superclass reports a delayed load.
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    //============

    @Override
	protected boolean isToolbarEnabled()
	    { return true; }

	@Override
    protected boolean getHandleCustomWindowColor()
        { return false; }


	/**
	 * Asks the shared ParentChecker with the key "material" whether up-navigation can reach a
	 * parent screen.
	 */
	@Override
	protected boolean isParentReachable()
		{ return navigationHelper.isReachable(this, "material"); }

	/**
	 * Candidate parent activity classes come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
		{ return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity()
		{ return false; }

	//============

	 /**
     * Sets the activity layout.
     */
    @Override
    protected void setContentView()
    {
        // Every view that onCreate looks up, such as the recycler, control stub and ad container,
        // must exist in the audio_main layout.
        setContentView(R.layout.audio_main);
    }

	/**
	 * "Radio" is the screen type reported to analytics; the title reported alongside it comes from
	 * the activity-title string.
	 */
	@Override
    protected String getActivityTypeForAnalytics()
        { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics()
        { return getString(R.string.Radio134876_activity_title); }

	//============

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            // A null view is ignored; the ids prev, next and both indicators share this handler
            // with play, pause and stop.
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this screen's playlist to the service and sends its play action
                    // with the playlist's current index, or 0 without a playlist; nothing happens
                    // while the service is unbound.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop send the service's own action strings and do nothing while it is
                // unbound.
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

                // While the service plays this playlist, previous goes to the service; otherwise
                // only the local current index moves back and the list redraws, without starting
                // playback.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Mirrors previous: the service advances when it plays this playlist, otherwise
                // the local playlist advances with reason MANUAL and only the list redraws.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between the two modes; the current mode comes from the playlist, or from
                // getPlayMode with no playlist, and any mode other than SEQUENTIAL switches back
                // to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if ((playlist != null ? playlist.shuffleMode : getPlayMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or a null mode as OFF; each step shows its own toast.
                case R.id.indicator_repeat:
                    switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int tracknumber)
    {
        // Every entry uses the track number as its item id and a MENU_GROUP_* value as its group,
        // which is how onContextItemSelected recovers both the track and the action.
        if (playlist != null && playlist.isValidIndex(tracknumber)) {
            AudioItem item = playlist.getItem(tracknumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the track exists; otherwise the menu gets a
                // generic header.
                menu.add(MENU_GROUP_ITEM_INFO, tracknumber, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device, and each sound entry needs its
            // allowed flag.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, tracknumber, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, tracknumber, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, tracknumber, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, tracknumber, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem playlistitem)
    {
        boolean handled = false;
        // The item id is the track number set in onCreateTrackContextMenu; -1 means no track, and
        // the event then falls through to the superclass.
        int tracknumber = playlistitem.getItemId();
        if (tracknumber != -1) {
            handled = true;
            switch (playlistitem.getGroupId()) {
                // Only stores the track and shows the loading dialog; onPrepareDialog reads
                // pendingItem and starts the actual metadata fetch.
                case MENU_GROUP_ITEM_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(tracknumber);
                        if (item != null) {
                            // Load track's metadata, if any.
                            pendingItem = item;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                    break;

                // With WRITE_SETTINGS already granted, which canWriteSettings reports as always
                // true below API 23, the flow goes straight to the storage permission check;
                // otherwise the system settings screen is shown first and onActivityResult
                // resumes.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_SET_RINGTONE, tracknumber);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, tracknumber);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, tracknumber);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, tracknumber);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(REQUEST_SET_ALARM_SOUND, tracknumber);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, tracknumber);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(tracknumber);
                            if (item != null) {
                                // describeItem wraps its text in the listening_to string; the
                                // app-name fallback applies if that result is empty.
                                String msg = describeItem(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                                }
                                // Plain text goes out through ACTION_SEND so any app that accepts
                                // text can receive it.
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                startActivity(sendIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Both groups play the chosen track, the same as tapping its row.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_DISPLAY_TRACK:
                    playTrack(tracknumber);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause applies only when the service plays this playlist and the chosen track is
                // its current one.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(tracknumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(tracknumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewinds a track to its start: the current track of a matching service is reset
                // in the player and has its cached progress zeroed, while another track only has
                // its cached progress zeroed, which requires the cache service. The list redraws
                // only when something changed.
                case MENU_GROUP_SET_START:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(tracknumber)) {
                            // The currently-playing track.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(tracknumber), 0);
                            }
                            update = true;
                        } else {
                            // Another track of the playlist.
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(tracknumber), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(tracknumber);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Removes the cached file directly when the cache service is bound, or else sends
                // it a DELETE intent with the track URI.
                case MENU_GROUP_UNCACHE_FILE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(tracknumber);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Only downloadable tracks that are not live streams are cached; AUTOPLAY false
                // means playback is not requested when the download finishes.
                case MENU_GROUP_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(tracknumber);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    break;

                // Builds a PLAY intent for AudioService that carries the track index, player type
                // 3, playlist id, manager action prefix, optional title and a PendingIntent that
                // reloads "Radio134876_playlist.json", then wraps it in a PendingIntent that the
                // cache service receives with the download.
                case MENU_GROUP_DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(tracknumber);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Download the file and start playing it when done.
                            int uniq = RequestCodes.next();
                            Intent intent;
                            String queueTitle;

                            queueTitle = item.title;
                            intent = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null,
                                        this, AudioService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", tracknumber);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra(
                                    "com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio134876_PlaylistManager.getActionPrefix());
                            if (queueTitle != null && !queueTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", queueTitle);
                            }
                            Intent loadIntent = Radio134876_PlaylistManager.createLoadIntent(this, "Radio134876_playlist.json");
                            intent.putExtra(
                                    "com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, uniq, intent, 0);
                            // Without a PendingIntent the download would have nothing to fire
                            // afterwards, so the user is told instead.
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URI, AUTOPLAY true and the PendingIntent to
                                // fire.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Unable to create a pending intent to continue playback.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups are left to the superclass.
                    handled = false;
                    break;
            }
        } else {
            // No item number provided.
            handled = false;
        }

        // Any item not consumed above, including one without a track number, goes to the
        // superclass.
        if (!handled) {
            handled = super.onContextItemSelected(playlistitem);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int dialogID)
    {
        Dialog dialog;
        switch (dialogID) {
            // A fresh view is inflated for each created dialog and kept in trackInfoView, which
            // onPrepareDialog fills and onSaveInstanceState reads the scroll offset from.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView) // Custom view.
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so a dismissed dialog is
                            // not saved and reopened after recreation.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate busy dialog shown while a track-info task runs.
            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog busyDialog = new ProgressDialog(this);
                dialog = busyDialog;
                busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the dialog also cancels the running fetch;
                                // removeDialog discards the managed dialog so the next showDialog
                                // creates it anew.
                                if (pendingTask != null) {
                                    // TrackInfoTask can be AssetTrackInfoTask, StreamInfoTask, or MetadataTask.
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(dialogID);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog)
    {
        super.onPrepareDialog(dialogID, dialog);

        switch (dialogID) {
        // Filled only while showingTrackInfo is set; each section's heading, divider line and text
        // are hidden together when its field is null or empty, and an empty title falls back to
        // the track_has_no_title string.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView headingView;
                TextView textView;
                // Final so the posted runnable below can restore the scroll offset.
                final ScrollView scrollView;

                headingView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (headingView != null) {
                    headingView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistMargin = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistMargin != null) {
                        artistMargin.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistMargin != null) {
                        artistMargin.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumMargin = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumMargin != null) {
                        albumMargin.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumMargin != null) {
                        albumMargin.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearMargin = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearMargin != null) {
                        yearMargin.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearMargin != null) {
                        yearMargin.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastMargin = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastMargin != null) {
                        shoutcastMargin.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastMargin != null) {
                        shoutcastMargin.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionMargin = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionMargin != null) {
                        descriptionMargin.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // trackInfoScrollY is the offset saved across recreation, or 0 for a
                            // newly opened dialog.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionMargin != null) {
                        descriptionMargin.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_TRACK_INFO_LOADING:
            // Preparing the loading dialog is what starts the fetch, so the work follows each
            // showDialog of it; the task is kept in pendingTask so cancel and onDestroy can stop
            // it.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams get a metadata fetch unless their URI equals lastBadHtml, in which
                // case empty metadata is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // Fetch the stream's metadata.
                        Radio134876MetadataListener listener = new Radio134876MetadataListener(this, item);
                        MetadataTask getMetadataTask = new MetadataTask(listener);
                        pendingTask = getMetadataTask;
                        String[] urls = new String[1];
                        urls[0] = item.uri;
                        getMetadataTask.execute(urls);
                    } else {
                        // We've already failed at loading metadata, so don't retry.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    Radio134876TrackInfoListener listener = new Radio134876TrackInfoListener(this, item);
                    // Asset tracks are opened from the app's assets; openFd throws for a missing
                    // asset or for one stored compressed, and the info is then shown without tags.
                    if (item.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(listener);
                        pendingTask = infoTask;
                        try {
                            // Asset files are looked up inside the playlist's folder.
                            String assetName = item.uri;
                            // For example folder "Radio134876/radio_playlist_10" and URI "a.mp3"
                            // give the asset path "Radio134876/radio_playlist_10/a.mp3"; a null or
                            // empty folder leaves the URI as it is.
                            String dirName = (playlist != null) ? playlist.folder : "";
                            if (dirName != null && !"".equals(dirName)) {
                                assetName = dirName + '/' + assetName;
                            }
                            AssetFileDescriptor file = getAssets().openFd(assetName);
                            infoTask.execute(new AssetFileDescriptor[]{file});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio134876TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        // Any other non-live track is read through StreamInfoTask on its URI.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to load info for.
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the failure runnable is
                    // posted instead.
                    handler.post(new Radio134876TrackInfoFailure(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon when enabled, or removed from the
        // menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The menu item is kept for showRefreshAction; if the spinner was requested before the
        // menu existed (progressWhenReady), it is expanded now. Without needRefresh the item is
        // removed and the reference dropped.
        if (needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // skip marks items fully handled here; any item left false is also passed to the
        // superclass, so the shuffle items reach both.
        boolean skip = false;
        switch (item.getItemId()) {
            case R.id.refresh:
            {
                // The scroll position is saved first because the expanded playlist replaces the
                // list and refreshTrackList restores that position.
                saveListPosition();

                loadPlaylistResources();

                getEventName();
                getActivityTitleForAnalytics();
                skip = true;
            }
            break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                skip = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle changes from the menu pass a null message, so no toast is shown.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    skip = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    skip = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    skip = true;
                }
                break;

            case R.id.stop:
                // The stop item is consumed even while the service is unbound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                skip = true;
                break;

            case R.id.share:
            {
                String msg = "";
                String trackName;
                // Prefers the service's now-playing text, unless it is empty or equals the
                // no_track string, and appends the URI of a remote current item after a space.
                // Without a service track it describes this playlist's current item, and as a last
                // resort names the app.
                if (audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += ' ';
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                skip = true;
            }
            break;
        }

        return skip || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item and the text fields are saved unconditionally so a running fetch or an
        // open dialog can be resumed after recreation.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is saved and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen rechecks canWriteSettings rather than the
        // result code; when granted, the stored request and track resume the storage permission
        // step, otherwise both are cleared.
        if (requestCode == REQUEST_SET_SYSTEM_PREFS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingSoundType != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // The user didn't allow this permission request, so ignore this action.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code chooses the sound kind, and pendingSoundType still holds the track
        // number stored by applySoundWithPermission; a denial or an empty result array sets
        // nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending values are reset whatever the outcome, including for codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    //============

    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)" from whichever parts are non-empty; for example
        // title "T", artist "P" and year "Y" with no album give "T (P, Y)". A remote item appends
        // its URI after a space, an untitled item uses its URI alone, and the result is wrapped in
        // listening_to, even when empty.
        String msg = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String performers = item.artist;
                final String authors = item.album;
                final String copyright = item.year;
                final boolean havePerformers = performers != null && performers.length() > 0;
                final boolean haveAuthors = authors != null && authors.length() > 0;
                final boolean haveCopyright = copyright != null && copyright.length() > 0;
                msg = title;
                if (havePerformers || haveAuthors || haveCopyright) {
                    msg = msg + " (";
                    if (havePerformers) {
                        msg = msg + performers;
                        if (haveAuthors) {
                            msg += ", " + authors;
                            if (haveCopyright) {
                                msg += ", " + copyright;
                            }
                        } else {
                            if (haveCopyright) {
                                msg += ", " + copyright;
                            }
                        }
                    } else {
                        if (haveAuthors) {
                            msg += authors;
                            if (haveCopyright) {
                                msg += ", " + copyright;
                            }
                        } else {
                            if (haveCopyright) {
                                msg += copyright;
                            }
                        }
                    }
                    msg += ')';
                }
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += ' ';
                    }
                    msg += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    private static String getEventName()
        { return "Radio".toLowerCase() + "_event"; }

    //============

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the bound service plays this screen's playlist, so
            // another screen's playback does not change these controls.
            if (!isPlayingPlaylist()) {
                // Ignore any broadcasts from an AudioService that isn't playing this playlist.
                return;
            }

            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);

                // One of:
                //  - Preparing: starting playing a track or just changed position
                //  - Stopped: not playing
                //  - Playing: audio has started or resumed playing
                //  - Paused: playback has been paused
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // The STATE extra must hold the name of an AudioService.PlaybackState constant for
                // valueOf to accept it.
                switch (state) {
                // Preparing shows the pause button, stops the blinking with the time visible, and
                // resets the seek bar and the time to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlaybackButtons(true);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Playing:
                    // refreshPlaybackState restarts the one-second progress updates for the newly
                    // playing track.
                    refreshPlaybackState();
                    updatePlaybackButtons(true);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    // Paused shows the play button and makes the elapsed time blink.
                    updatePlaybackButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;

                case Stopped:
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlaybackButtons(false);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is cleared after a stop unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                }

                // We handled this broadcast, so notify the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar and the formatted time;
                    // without a seek bar only the time text changes.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text that arrives while the service is stopped and
                // the title holds real text becomes "", so a stopped player shows a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);

            } else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here; their message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist: the service is updated only if it had none or was playing this
                // screen's list.
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Every loaded playlist is forced to repeat OFF and getPlayMode's shuffle mode
                // before it is synced, shown and saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode updatedPlayMode = getPlayMode();
                Playlist newPlaylist = Radio134876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = updatedPlayMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Writes the loaded playlist back to "Radio134876_playlist.json" with the
                    // modes just applied.
                    savePlaylistFile();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist the list is rebuilt from resources through an expand
                // request.
                loadPlaylistResources();
            } else if ("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but not saved here, since loadPlaylistResources asks the
                // manager to save after expanding; the spinner is hidden even when no playlist
                // came back.
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode updatedPlayMode = getPlayMode();
                Playlist newPlaylist = Radio134876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = updatedPlayMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Remove progress circle, even if we don't have a playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by hiding the spinner.
                String errorStatus = intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    //============

    /**
     * Hand a newly-loaded playlist to AudioService, keeping its current track
     * when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist's static initialisation runs before playlists are compared.
                Playlist.ensureInitialized();
                // Callers have already stored the new playlist in the field, so this compares the
                // service's playlist with it; when they are equal the index hand-over is skipped.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated playlist is left untouched: the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The service plays another playlist: leave it alone.
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise that item is searched for in the new playlist by item and
                    // then by URI. For example, if the current item sits at index 5 of the new
                    // list, 5 is used; -1 or any other invalid index leaves the new playlist's own
                    // index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's state so the list shows whether its current
                // track is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or one matching the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the local playlist and the service's playlist, then stores the mode name under
     * "PLAYLIST_MODE"; commit writes synchronously. A toast appears only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode ShuffleMode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = ShuffleMode;
        }

        AudioService audioItem = (audioService != null) ? audioService : null;
        Playlist servicePlaylist = (audioItem != null) ? audioItem.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = ShuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", ShuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.ShuffleMode getPlayMode()
    {
        // The mode returned is SEQUENTIAL, the shuffle mode every new or reloaded playlist on this
        // screen starts with.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * The service is told first, then the local playlist, and the mode name is stored under
     * "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private boolean isPlayingPlaylist()
    {
        // Most service-driven updates of the controls and list are gated on this match between the
        // bound service's playlist and this screen's.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private static boolean isStorageMounted()
    {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    private void loadPlaylistResources()
    {
        // Publishes a playlist built with only the folder, source, modes and id as the manager's
        // current one, then asks the manager to expand it from the four resource arrays and save
        // it afterwards; PLAYLIST_EXPANDED or ERROR later hides the spinner.
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio134876_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio134876/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio134876_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio134876_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio134876_track_titles);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio134876_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio134876_track_types);
        intent.putExtra(
                "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                "Radio134876_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app520548.Radio134876.PlaylistManager.action.SAVE", null, this,
                Radio134876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134876_playlist.json");
        // The playlist travels through the manager's static current-playlist slot rather than the
        // intent, so it is set before the SAVE intent goes out.
        Radio134876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList()
    {
        // Nothing to do before the RecyclerView exists.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist so the adapter is reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio134876));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        restoreListPosition();

        // Play the requested track, if any.
        if (playlist != null && audioService != null) {
            // Same autoplay rule as onServiceConnected; it runs here only when the service is
            // already bound, otherwise onServiceConnected performs it. autoPlayPending is cleared
            // only when one of the two autoplay branches was taken.
            if (autoPlayTrack >= 0) {
                boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Don't autoplay a track.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Select the given track and ask AudioService to play it.
     * @param position the playlist track number to play
     */
    private void playTrack(int position)
    {
        // Save the newly-selected track's position.
        if (playlist != null) {
            // The index is stored before the item is checked, so an invalid position still moves
            // the playlist's current index.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
        // With no adapter or no item at this position nothing is sent to the service.
        if (selectedItem == null) {
            return;
        }

        // The service always gets this playlist before the play action, so playing a track
        // switches it away from any other list; the TRACK_INDEX extra names the track.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", position);

            startService(intent);
            // Nulling titleView lets refreshPlaybackState rewrite the title from the service.
            titleView = null;

            // With the binding flag off, the same play intent is used to bind; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private SharedPreferences getPrefs()
        { return this.getSharedPreferences("com.mivorio.dev516441.app520548.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * -1 until onCreate resolves the accent color.
     */
    int defaultAccentColor = -1;
    private void applyThemeColor(int color)
    {
        // Color.WHITE means "use the toolbar theme's text color"; any other value is used as
        // given. If the theme attribute resolves to 0 the primary color keeps its current value.
        if (color == Color.WHITE) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.primaryTextColor = color;
        }
        // The secondary color starts equal to the primary and is derived from it when the toolbar
        // theme resolves.
        this.secondaryTextColor = this.primaryTextColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.primaryTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color;
        // the title and time text take the same color.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleLabel = (TextView)this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.primaryTextColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryTextColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int reasonColor)
    {
        // -1 means no swatch, so the panel background stays as it is while the text colors are
        // still reapplied.
        if (swatch != -1) {
            this.toolbarColor = swatch;

            LinearLayout controlsPanel = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(reasonColor);
    }

    /**
     * Restore the playlist view to the saved scroll position. This should
     * be called only from the UI thread.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the index saved by saveListPosition, defaulting to 0, and scrolls that row
            // into view.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE counts as
        // no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setItemAsSound(int selectedIndex, int soundType)
    {
        // Checks run in order: storage mounted, playlist present, track valid, not a live stream,
        // and a ringtone additionally needs telephony; each failure shows its own toast. The work
        // itself goes to SetRingtoneService with the item, folder and sound type.
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                Radio134876.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(Radio134876.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Radio134876.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Save the playlist view's current scroll position.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty or not yet laid-out list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are written
                        // alongside the scroll position.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
        { return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true; }

    private void requestWriteSettingsPermission(final int request, final int item)
    {
        // The request and track are stored before the dialog, because onActivityResult resumes
        // from these fields after the settings screen closes.
        pendingRequestCode = request;
        pendingSoundType = item;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system write-settings screen for this package; its result
                            // returns to onActivityResult with REQUEST_SET_SYSTEM_PREFS.
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + "com.mivorio.dev516441.app520548"));
                            startActivityForResult(settingsIntent, REQUEST_SET_SYSTEM_PREFS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or cancelling drops the pending request so a later
                            // permission result cannot act on it.
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Set a track as a sound once the storage permission is available.
     * @param requestCode one of:
     *  - REQUEST_SET_RINGTONE
     *  - REQUEST_SET_NOTIFICATION_SOUND
     *  - REQUEST_SET_ALARM_SOUND
     * @param param the playlist track number
     */
    private void applySoundWithPermission(int requestCode, int param)
    {
        // Stored first so onRequestPermissionsResult knows which track to use once the user
        // answers the permission prompt.
        pendingRequestCode = requestCode;
        pendingSoundType = param;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the pending request code at click time as the
                                    // permission request code, so the result comes back as the
                                    // matching REQUEST_SET_* case.
                                    ActivityCompat.requestPermissions(Radio134876.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the system prompt is requested directly with the
                // sound request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            int atype;
            // Maps the request code to a RingtoneManager type; for example REQUEST_SET_ALARM_SOUND
            // (3) gives TYPE_ALARM. The pending values are cleared afterwards.
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                atype = RingtoneManager.TYPE_RINGTONE;
                setItemAsSound(pendingSoundType, atype);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                atype = RingtoneManager.TYPE_NOTIFICATION;
                setItemAsSound(pendingSoundType, atype);
                break;

            case REQUEST_SET_ALARM_SOUND:
                atype = RingtoneManager.TYPE_ALARM;
                setItemAsSound(pendingSoundType, atype);
                break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    private String soundTypeName(int type)
    {
        String soundTypeName;
        // Callers pass RingtoneManager types only; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return soundTypeName;
    }

    private void setTitleText(String msg)
    {
        // statusText is updated even without a view, so onSaveInstanceState can keep the latest
        // text.
        statusText = msg;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    private void setTimeText(String msg)
    {
        // The view is looked up once and reused; without a time view the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private void showPermissionDialog(
            String msg,
            DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelHandler)
        {
        // One listener serves both buttons, and callers tell them apart by whichButton.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create().show();
    }

    private void refreshPlaybackState()
    {
        // Acts only when the bound service plays this screen's playlist.
        if (audioService != null && isPlayingPlaylist()) {
            // Get current track info to display it.
            if (audioService.hasTrack()) {
                // The title is written only while titleView is null, which happens after onStop,
                // after playTrack, or before the first lookup.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single pending progress tick, so repeated
                    // refreshes do not speed up the updates.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Shows pause while the service is playing and play otherwise.
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    private boolean isNewHtml(String uri)
        { return uri != null && !uri.equals(lastBadHtml); }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clears the pending fetch before posting, so cancel and onDestroy no longer see a running
        // task.
        pendingTask = null;
        pendingItem = null;

        final Handler ui = handler;
        // Posting to handler moves the dialog work onto the thread that created the activity,
        // because the listeners may call this from elsewhere.
        if (ui != null) {
            ui.post
            (
                new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_LOADING);

                        // Fill the track info fields, adding stream metadata if provided.
                        String shoutcast;
                        // Compared by identity with TrackMetadata.empty(), the value
                        // onPrepareDialog passes for a stream whose metadata failed before.
                        if (metadata != null && metadata != TrackMetadata.empty()) {
                            String eol = System.getProperty("line.separator");
                            // A non-empty song title is placed two line separators below the
                            // station title; the status line reads online for any non-zero status
                            // and offline for 0, followed by listener and bitrate lines.
                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                                    eol +
                                    getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners) +
                                    eol +
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                    eol +
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                    eol +
                                    getString(R.string.metadata_bitrate, metadata.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        }
                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are blanked, so their sections stay hidden in the
                        // dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // showingTrackInfo is set before showDialog because onPrepareDialog fills
                        // the view only while it is true, starting from the top of the text.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    private void showRefreshAction()
    {
        // Without a menu item yet the request is deferred through progressWhenReady, and
        // onCreateOptionsMenu expands the spinner later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases so a deferred expand does not run after hiding.
        progressWhenReady = false;
    }

    private void updatePlaybackButtons(boolean isPlaying)
    {
        // Pause is shown only while playing this screen's playlist; play and pause are always
        // switched together, so one of them is visible.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show a message in the reused toast.
     *
     * @param message
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //============

    /**
     * Syncs the cache item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Radio134876 host;

        @Override
        protected final Boolean doInBackground(Void... unused)
        {
            boolean keepFiles, reloadFiles;
            boolean reportChanges = false;
            // Works on the playlist and services read from host; with no playlist or no cache
            // service it reports no change.
            Playlist thisQueue = host.playlist;
            AudioCacheService service = host.cacheService;
            if (thisQueue != null && service != null) {
                // keepFiles governs whether cached files count as present at all, and reloadFiles
                // whether queued downloads are restarted.
                keepFiles = CacheSettings.isCacheEnabled();
                reloadFiles = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = host.audioService;
                AudioItem currentItem;
                if (audioService != null) {
                    // The service may be playing another playlist.
                    boolean sameQueue = thisQueue.matches(host.audioService.getPlaylist());

                    currentItem = sameQueue ? host.audioService.getCurrentItem() : AudioItem.empty();

                    boolean isCurrentItem;
                    CacheItem cstate;
                    // The loop stops early once the task is cancelled and skips null items.
                    for (int position = 0, length = thisQueue.size(); position < length && !isCancelled(); ++position) {
                        AudioItem item = thisQueue.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);

                            if (service.isTracked(uri)) {
                                cstate = service.getItem(uri);
                                // An item flagged as cached loses its flag when caching is off or
                                // its file name is empty or its file is missing.
                                if (cstate.cached) {
                                    boolean fileAvailable = keepFiles &&
                                            service != null &&
                                            cstate.fileName != null && cstate.fileName.length() > 0 &&
                                            (new File(service.getFilePath(cstate.fileName))).exists();
                                    if (!fileAvailable) {
                                        service.setItemFlag(uri, false);
                                        reportChanges = true;
                                    }
                                } else if (cstate.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = keepFiles &&
                                            service != null &&
                                            cstate.fileName != null && cstate.fileName.length() > 0 &&
                                            (new File(service.getFilePath(cstate.fileName))).exists();
                                    if (fileAvailable) {
                                        service.setItemFlag(uri, true);
                                    } else {
                                        service.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    reportChanges = true;
                                }

                                CacheItem.CacheState newState = cstate.state;

                                // Restart queued downloads when automatic downloading is enabled.
                                if (reloadFiles && (newState == CacheItem.CacheState.QUEUED)) {
                                    boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
                                    if (downloadable) {
                                        service.queueDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state is downgraded to STOPPED on
                                    // every item except the service's current item of this
                                    // playlist.
                                    if ((newState == CacheItem.CacheState.PLAYING) ||
                                            (newState == CacheItem.CacheState.STREAMING)) {
                                        // Only the service's current item of this playlist may show as playing.
                                        if (!sameQueue || !isCurrentItem) {
                                            service.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            reportChanges = true;
                                        }
                                    }
                                }
                            }

                            // Mirror the AudioService state on its current item.
                            if (sameQueue && isCurrentItem) {
                                // The current item takes STREAMING or PLAYING while the service
                                // plays, PAUSED while it is paused, and keeps its state otherwise.
                                CacheItem.CacheState serviceState;
                                if (audioService.isPlaying()) {
                                    serviceState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    service.setItemState(uri, serviceState);
                                    reportChanges = true;
                                } else if (audioService.isPaused()) {
                                    service.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    reportChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playing states are left
                    // as they are.
                    CacheItem cstate;
                    boolean fileAvailable;
                    for (int position = 0, length = thisQueue.size(); position < length && !isCancelled(); ++position) {
                        AudioItem item = thisQueue.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            if (service.isTracked(uri)) {
                                cstate = service.getItem(uri);
                                if (cstate.cached) {
                                    fileAvailable = keepFiles &&
                                            service != null &&
                                            cstate.fileName != null && cstate.fileName.length() > 0 &&
                                            (new File(service.getFilePath(cstate.fileName))).exists();
                                    if (!fileAvailable) {
                                        service.setItemFlag(uri, false);
                                        reportChanges = true;
                                    }
                                } else if (cstate.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileAvailable = keepFiles &&
                                            service != null &&
                                            cstate.fileName != null && cstate.fileName.length() > 0 &&
                                            (new File(service.getFilePath(cstate.fileName))).exists();
                                    if (fileAvailable) {
                                        service.setItemFlag(uri, true);
                                    } else {
                                        service.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    reportChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cache = host.cacheService;
            }
            // True when any item's cache state changed, which makes onPostExecute redraw the list.
            return reportChanges;
        }

        @Override
        protected final void onPostExecute(Boolean refreshListView)
        {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && refreshListView && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //============

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Built by onCreateDialog for DIALOG_TRACK_INFO and replaced each time that dialog is created.
     */
    private View trackInfoView; // audio_track_info layout; contains a ScrollView with id "scrollview"
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Saved only while the dialog is shown, and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Set by showTrackInfo, cleared by OK or cancel, and saved so an open dialog is shown again
     * after recreation.
     */
    boolean showingTrackInfo;

    /**
     * True only on a fresh start not launched from the notification; cleared once an autoplay
     * attempt has run.
     */
    private boolean autoPlayPending;
    /**
     * -1 means no explicit track; set from the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;
    /**
     * volatile, so a value written on another thread is seen by isNewHtml on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The running track-info task, kept so the loading dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Parcelable, so a fetch in progress is saved under "GettingTrackInfo" and resumed after
     * recreation.
     */
    AudioItem pendingItem;

    /**
     * Last text given to setTitleText, saved under "StatusText" and compared with no_track when
     * playback stops.
     */
    private String statusText;


    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private int toolbarColor;

    /**
     * Present only when the options menu kept the refresh item; showRefreshAction and
     * hideRefreshAction work through it.
     */
    private MenuItem refreshItem;

    /**
     * Restored from the bundle after recreation, so a reload does not recompute it while the
     * manager is busy.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    /**
     * Remembers a spinner request made before the options menu existed.
     */
    private boolean progressWhenReady;
    /**
     * These flags gate both the context-menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each run of the blinker's runnable to alternate the time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created during construction, so it posts to the activity's own thread.
     */
    private final Handler handler = new Handler();

    private static boolean sharedFlag = true;

    /**
     * Each run flips the elapsed-time view's visibility; start is called for Paused and stop for
     * other states, after which the view is made visible again.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    //============

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the service position each tick and reposts itself one second later only while
            // playing, on the seek bar if there is one and otherwise on the time view; onStop
            // removes it from both.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Context-menu group ids; the group picks the action and the item id carries the track number,
     * so each group needs a value distinct from the other groups.
     */
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_DISPLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SET_START = 18;
    private static final int MENU_GROUP_DOWNLOAD_FILE = 11;
    private static final int MENU_GROUP_ITEM_INFO = 6;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_CACHE_FILE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_UNCACHE_FILE = 19;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog; other ids go to the
     * superclass.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Used both as runtime-permission request codes and as the keys that applySoundWithPermission
     * and onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SET_SYSTEM_PREFS = 50;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * -1 means no sound request is pending; every permission path resets both fields to -1 when it
     * finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
}
