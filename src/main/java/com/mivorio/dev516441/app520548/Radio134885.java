/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is built straight from resource arrays or, when
 * expandable, loaded and expanded by Radio134885_PlaylistManager, which hands it over through a
 * static setter and getter and reports back by local broadcast. onStart binds the audio service
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so every receiver callback runs between those two calls. Long-pressing a track offers
 * track info, fetched by async tasks behind progress dialog 3 and shown in dialog 2, plus sharing
 * and setting the track as a ringtone, notification or alarm sound after permission checks.
 * Auto-play requests from the launch intent wait until both the playlist and the service exist and
 * then fire at most once.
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

import com.mivorio.dev516441.app520548.AudioService.PlaybackState;
import com.mivorio.dev516441.app520548.Playlist.AdvanceReason;
import com.mivorio.dev516441.app520548.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app520548.Playlist.PlaylistSource;
import com.mivorio.dev516441.app520548.Playlist.RepeatMode;
import com.mivorio.dev516441.app520548.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the track-click and context-menu
 * listener for PlaylistAdapter, which is why updateRecyclerView passes this three times when it
 * creates the adapter.
 */
public class Radio134885 extends MivorioActivity
     implements 
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by all instances because it is static; only isParentReachable uses it, asking about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private static boolean enabled = true;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceStarting is set as soon as
     * bindService is called, so a second onStart while the first bind is still pending does not
     * bind again; both are cleared together in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Track index from the launch intent extra "AutoPlayTrack", where -1 means none. It is
     * consumed and reset by whichever of onServiceConnected or updateRecyclerView first sees both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch (no saved state) that did not come from the notification; it
     * then asks for track 0 to start once the playlist and service are both available.
     */
    private boolean autoPlayPending = false;

    /**
     * Root of the track-info layout inflated by dialog 2; onPrepareDialog and onSaveInstanceState
     * search it for fields and the scroll view.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is up; both dismiss paths reset it and it is saved in the instance
     * state, so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Values shown in dialog 2. showTrackInfo fills them and onSaveInstanceState and onCreate
     * round-trip them, so the dialog can be rebuilt after recreation without fetching again;
     * trackInfoScrollY restores the description scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The info fetch in progress. It is replaced each time dialog 3 is prepared, cleared by
     * showTrackInfo, and cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isNewLastBad; when a live stream's URI equals it, the metadata fetch is
     * skipped and the item is shown without metadata. volatile so the value is read fresh across
     * threads; it is kept in the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Item whose info dialog 3 should load; it must be set before showDialog(3) because
     * onPrepareDialog reads it. It is parcelled into the saved state so an interrupted fetch can
     * be retried after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * -1 until onCreate asks AppInfo for the accent colour; the value is also passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int accentColor = -1;

    /**
     * The activity's own playlist. It can be swapped for the service's copy on connect or for the
     * manager's loaded or expanded list, and every list update goes through updateRecyclerView or
     * the adapter's setPlaylist.
     */
    private Playlist playlist;
    /**
     * Set only by cacheConnection; every user checks it for null and, where needed, falls back to
     * sending an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) and track index held across the
     * write-settings screen and the permission prompts. -1 means nothing is pending, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    /**
     * Colours applied to the control strip. The two theme fields start at a fixed sentinel and
     * applyToolbarColors replaces them when a colour is given or can be resolved from the toolbar
     * theme.
     */
    private int toolbarColor;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * Gate the ringtone, notification, alarm and share entries in the track context menu and their
     * handlers. With these initial values, and nothing in this class changing them, only share and
     * track info are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the playlist comes from the manager's load and expand path rather than straight from
     * resources. It decides whether onStop saves the list and onRestart refreshes the ad, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    private boolean wasRetained;
    /**
     * progressWanted records a refresh spinner requested before the menu item existed, so
     * onCreateOptionsMenu can show it later. refreshNeeded decides whether the refresh item stays
     * in the menu at all; both are saved in the instance state.
     */
    private boolean progressWanted;
    private boolean refreshNeeded;

    /**
     * Null whenever the menu has not been built yet or the refresh item was removed;
     * showRefreshProgress and hideRefreshProgress check it before touching the action view.
     */
    private MenuItem refreshMenuItem;


    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private CacheConnectionTask pendingLoader;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread;
     * showTrackInfo and the asset error path post UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the stop handling compares it with the "no track" string.
     */
    private String statusText;
    private int screenRotation = -1;

    /**
     * Receives the toolbar and theme colours from the base class. A toolbar colour of -1 leaves
     * the control strip background alone, and the theme colour is always handed on to
     * applyToolbarColors, where -1 means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(themeColor);
    }

    /**
     * Resolves the text colour and a secondary accent, then tints the play, pause and stop icons
     * and the title and time texts. For example, if themeColor is -1 and the toolbar_theme
     * attribute resolves to 0, this.themeColor keeps its previous value and the accent simply
     * copies it. Each view is null-checked because the controls come from a stub that may not have
     * inflated.
     */
    private void applyToolbarColors(int themeColor)
    {
        if (themeColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
                themeColor = ThemeUtils.getTextColor(themed);
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }
        // The accent defaults to the theme colour and is only refined below when a toolbar theme
        // is available.
        themeAccentColor = this.themeColor;

        // Resolved again even when a colour was passed in, because the secondary colour is
        // computed from the themed context in both cases.
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
            themeAccentColor = ThemeUtils.getSecondaryColor(themed, this.themeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio134885_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Marks that this instance is being handed across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connection for AudioService. On connect it syncs the UI and the playlist with the service,
     * and it runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef, and the checks below allow get()
            // to return null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs first so the title, time and buttons reflect whatever the service is already
            // doing before the playlist is reconciled.
            updateNowPlaying();

            // A paused service playing this list gets the blinking time display straight away, the
            // same as a Paused broadcast would start it.
            if (audioService != null && isPlayingThisPlaylist()) {
                final PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            // Three cases. An empty service takes this playlist. A matching service playlist is
            // adopted as the newer copy and pushed into the adapter. A different playlist already
            // in the service is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value onStart binds with and every play intent
                    // from this activity carries.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Use most recent version
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Computed after the branch above, so a playlist just handed to an empty service
                // already counts as playing here.
                final boolean isAlreadyPlaying = playlist.matches(audioService.getPlaylist());
                // Auto-play fires only when the service is stopped, or paused on some other
                // playlist. Example: paused on this same list, nothing restarts; stopped, track
                // autoPlayTrack plays. The flags are cleared either way, so this happens at most
                // once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reconciles cache bookkeeping with the files on disk and with what the service is playing,
     * off the main thread. The activity field must be assigned before execute, because
     * doInBackground reads it without a check. The result is a Boolean telling onPostExecute
     * whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio134885 activity;

        @Override
        protected Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) 
            {
                final boolean caching = CacheSettings.isCacheEnabled();
                final boolean auto = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) 
                {
                    final Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // When another playlist is playing, the current item is the empty item, so no
                    // row in this list counts as current.
                    final boolean isPlayingPlaylist = activity.playlist.matches(servicePlaylist);
                    final AudioItem currentItem = (isPlayingPlaylist) 
                            ? activity.audioService.getCurrentItem() 
                            : AudioItem.empty();
                    final int limit = activity.playlist.size();
                    // Checks isCancelled on each pass, so cancelling in onStop stops the loop
                    // between tracks.
                    for (int i = 0; i < limit && !isCancelled(); i++) 
                    {
                        final AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) 
                        {
                            final String uri = trackItem.uri;
                            final boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) 
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An item flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (cacheItem.cached) 
                                {
                                    if (!caching || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A finished download without the flag gains it when caching
                                    // is on and the file exists; otherwise it drops back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
                                    {
                                        if (caching && activity.hasCachedFile(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Read from the CacheItem fetched above, not re-fetched after the
                                // updates in this pass.
                                final CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, queued items are sent for download, but
                                // only downloadable items that are not live streams.
                                if (auto 
                                        && currentState == CacheItem.CacheState.QUEUED) 
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(trackItem.uri);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // one now playing from this list is reset to STOPPED.
                                    if (!isPlayingPlaylist  ||  !isCurrent) 
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs even when the URI is not tracked: the current item is marked
                            // STREAMING or PLAYING according to the service, or PAUSED, so its row
                            // shows the live state.
                            if (isPlayingPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying()) 
                                {
                                    final AudioCacheService cacheService = activity.cacheService;
                                    final CacheItem.CacheState targetState = (activity.audioService.isStreaming()) 
                                            ? CacheItem.CacheState.STREAMING 
                                            : CacheItem.CacheState.PLAYING;
                                    cacheService.setItemState(uri, targetState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) 
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else 
                {
                    final int limit = activity.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); i++) 
                    {
                        final AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) 
                        {
                            final String uri = trackItem.uri;
                            if (activity.cacheService.isTracked(uri)) 
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!caching || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
                                {
                                    if (caching && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) 
            {
                final AudioCacheService cacheService = activity.cacheService;
            }
            // Autoboxed to Boolean; onPostExecute unboxes it without a null check.
            return changed;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            final Boolean changed = (Boolean)result;
            // Skips the redraw when cancelled or when nothing changed, and guards against the list
            // not existing yet.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same container onCreate uses.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder)iBinder;
            // Selects the shared cache file, then merges this activity's own cache file into it
            // through mergeAndDelete.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio134885_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // Drops any pending loader along with the binding, since it refers to a service that
            // is gone.
            pendingLoader = null;
        }
    };

    // Toggles the current time display on and off while playback is paused
    private Blinker blinkRunnable = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // Each run flips the visibility, so two runs make one off-and-on cycle. The
                    // null check covers runs before the time view has been looked up.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );


    /**
     * Handles AudioService broadcasts. Everything is ignored unless the service is playing this
     * activity's playlist, which also covers a missing service or playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {                    
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                final String stateName = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.STATE");
                final int type = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 0);
                final PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is loading: it shows its title, switches to the pause button,
                    // stops blinking and resets the progress to zero.
                    case Preparing:
                    {                     
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused:
                    {
                        // Shows the play button and starts blinking the frozen time.
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updateNowPlaying also restarts the one-second progress ticker while the
                        // service is playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Stopped:
                    {
                        // Looked up again because onStop sets seekBar to null.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String msg = "";
                            setTrackTitle(msg);
                        }
                        break;
                    }
                }
                // Runs after every state change so list rows redraw their current-track state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is an int from the SEEK_POSITION extra, 0 when absent,
                    // formatted by TimeFormatter for the time label.
                    final int pos = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    final int pos = intent.getIntExtra("com.mivorio.dev516441.app520548.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string. Once the service is
                // stopped, any other text is blanked unless the title already reads "no track".
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            }
            else if (!"com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app520548.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED, though registered, takes no
                // action here. A null message leaves the title unchanged.
                final String error = intent.getStringExtra("com.mivorio.dev516441.app520548.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Cache events need no handling here
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {               
            final String action = intent.getAction();
            // Neither result needs handling here
            if ("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles results from Radio134885_PlaylistManager. The list itself does not travel in the
     * broadcast; it is read from the manager's static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {            
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced. It is true when the service has no playlist
                // or its playlist matches the current one, meaning the new list should go to the
                // service.
                boolean isPlaying = false;
                if (audioService != null  &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    isPlaying = true;
                }

                // Repeat is always reset to OFF on load, and shuffle comes from getPlaylistMode.
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio134885_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) 
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Assigns playlist before the sync because syncServicePlaylist compares the
                    // service's list with this field.
                    syncServicePlaylist(playlist);
                    updateRecyclerView();

                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restores the blinking time if the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        final PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be loaded, so the list is built from resources by
                // expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the loaded case, but without a save: the expand request
                // already asks the manager to save after expanding. The spinner is hidden even
                // when no list came back.
                boolean isPlaying = false;
                if (audioService != null  &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    isPlaying = true;
                }
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newList = Radio134885_PlaylistManager.getLoadedPlaylist();
                if (newList != null) 
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateRecyclerView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs a
                // reaction here: stopping the refresh spinner.
                final String status = 
                        intent.getStringExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }                
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // When the service already holds a list, the new one inherits its current track and
        // playback state. A service playing an unrelated list, one that neither equals nor matches
        // the current field, is left alone by the early return.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if the item there is the one the service
                    // is playing; otherwise the playing item is searched in the new list, first as
                    // an item, then by URI. Example: the service plays item X at index 4, the new
                    // list has X at index 6, so the new list's current index becomes 6.
                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 
                            || !AudioItem.areSame(servicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem servicePlayingItem = audioService.getCurrentItem();
                        if (servicePlayingItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(servicePlayingItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(servicePlayingItem.uri);
                            }
                        }
                        else {
                            oldTrackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs whether or not the service had a list, so after this call the service always
            // holds the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown in the action bar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built is started now that the item is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so the same scroll position can be
                // restored when the refreshed list is shown.
                saveListPosition();
                expandPlaylist();
                final String analyticsName = getAnalyticsEventName();
                final String analyticsType = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Each repeat item applies only when a playlist exists; otherwise the selection falls
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String contentText = "";
                // Prefers the service: "listening to" plus its now-playing text, followed by the
                // URI when the current item is remote. Without a track in the service it describes
                // the playlist's current item, and if the text is still empty it shares a line
                // naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        contentText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (contentText.length() > 0) {
                            contentText = contentText + " ";
                        }
                        contentText = contentText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    contentText = describeTrack(playlist.getCurrentItem());
                }
                final String shareText = contentText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                        : contentText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle changes return false, so the item is also offered to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sent as an intent to the service's stop action rather than a direct call.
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

    /**
     * Dialog 2 shows track details and dialog 3 is the spinner shown while they load. Both are
     * managed dialogs, so onPrepareDialog runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {        
        final Dialog dialog;
        switch (id)
        {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) 
                    {
                        // OK and cancel both reset the flag, so onSaveInstanceState stops treating
                        // the dialog as open.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(final DialogInterface dialog) 
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }  
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(final DialogInterface dialog) 
                    {
                        // Cancelling abandons the fetch and removes dialog 3, so the next
                        // showDialog(3) builds a fresh spinner and onPrepareDialog starts a new
                        // fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
                
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                // Starts the fetch that matches the item type: station metadata for live streams,
                // tags read from an asset file descriptor for bundled files, and stream info for
                // other URIs. Each listener later calls back into showTrackInfo.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml is not asked again.
                        if (isNewLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            final Radio134885MetadataListener listener = new Radio134885MetadataListener(this, item);
                            final MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            String[] params = {item.uri};
                            task.execute(params);
                        }
                        else {
                            // This stream has already failed, so show the item without metadata
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        final Radio134885TrackInfoListener listener = new Radio134885TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            infoTask = task;

                            try {
                                // Assets live under the playlist folder. Example: folder
                                // "Radio134885/radio_playlist_16" and URI "a.mp3" open
                                // "Radio134885/radio_playlist_16/a.mp3".
                                String filename = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } 
                            catch (final IOException e) 
                            {
                                // A missing asset clears the pending state and posts a runnable
                                // that shows the item without tags instead of leaving the spinner
                                // up.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio134885TrackInfoWithoutTags(this, item));
                                }
                            }
                        }
                        else {
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            String[] params = {item.uri};
                            task.execute(params);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Radio134885TrackInfoFailure(this));
                }
                break;
            }
            case 2: {
                // Fills dialog 2 from the trackInfo fields. Each optional section hides its
                // heading, rule line and text together when its value is empty, so no empty
                // headings appear.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title falls back to the "track has no title" string.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) 
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)
                        );
                    }
                        
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                        
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                        
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the scroll happens after layout; scrolling before the
                                // text is measured would have no effect.
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scroller.post(runnable);
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
                        
        }
    }
                
    /**
     * Asks the manager service to expand the resource-defined playlist and save the result. The
     * base playlist is built here and passed over through setLoadedPlaylist before the service
     * starts, and the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final String action = 
                "com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.action.EXPAND";
        final Intent intent = new Intent(action, null, getApplicationContext(), Radio134885_PlaylistManager.class);
        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Radio134885/radio_playlist_16";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        final Playlist loadListPlaylist = expander.build();
        Radio134885_PlaylistManager.setLoadedPlaylist(loadListPlaylist);
        // Only resource ids are sent; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILES_RES_ID", R.array.Radio134885_track_files);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio134885_track_titles);        
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio134885_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio134885_track_types);    
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134885_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner at once, or marks it as wanted if the menu has not been built yet.
        showRefreshProgress();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio134885_activity_title);

        // Inflates the radio control layout into the stub. NO_ID lets the inflated root keep its
        // own id, so the lookups below that reach it through R.id.music_controls still work.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View view = controlStub.inflate();
            if (view == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Looked up only after the stub is inflated, because the buttons live in the inflated
        // layout.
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

        // Assumed present in audio_main; the calls below dereference it directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the info dialog state. A parcelled pending item means a fetch was in
            // flight, which counts as showing info for the load below.
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored title text is pushed back into the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");                    
        }
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) 
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is requested only on a fresh launch that did not come from the notification.
        // Example: rotation (saved state present) or a tap on the notification never restarts
        // playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is not already busy, either a stored list is loaded (expandable) or the
        // list is built synchronously from resources.
        if (!Radio134885_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio134885_track_types, R.array.Radio134885_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The maximum age of the stored list is one day, 86,400,000 ms, or 0 when the info
                // dialog was open or loading before recreation.
                long maxAge = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAge = 0L;
                }
                final Intent actionIntent = new Intent("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.action.LOAD", null, this, Radio134885_PlaylistManager.class);
                actionIntent.putExtra(
                    "com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME",
                    "Radio134885_playlist.json"
                );
                actionIntent.putExtra(
                    "com.mivorio.dev516441.app520548.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAge
                );

                startService(actionIntent);
            }
            else {
                final PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = "Radio134885/radio_playlist_16";
                final PlaylistExpander loaded = expander.fromResources(this, R.array.Radio134885_track_files, R.array.Radio134885_track_titles, R.array.Radio134885_track_descriptions, R.array.Radio134885_track_types);
                loaded.source = PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updateRecyclerView();
            }
        }
        else {
            // While the manager is already loading, the result will arrive by broadcast; only the
            // menu flags are set, and only on a fresh start, because after recreation they came
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio134885_track_types, R.array.Radio134885_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            if (Radio134885_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
                
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors resolve the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
        // service if needed, and the connection callback does the rest.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.mivorio.dev516441.app520548.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is null, and onStop unregisters it and sets it
        // back to null, so registrations never pile up across start and stop cycles.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app520548.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app520548.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // May do nothing here, because audioService is null until the connection completes.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saves only expandable lists, and not while the manager is already saving.
        if (playlistExpandable && !Radio134885_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress runnable may be queued on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Cleared so the next title and seek bar updates look the views up afresh; a null title
        // view also makes updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any info fetch so it does not call back into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }
                    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now granted, the saved ring request moves on to the storage check; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingRequestExtra);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
           
    /**
     * Creates the adapter on first use or swaps the list into the existing one, then restores the
     * saved scroll position. Pending auto-play is handled here too, because the playlist can
     * arrive after the service has connected.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio134885));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only if the service is stopped or paused on
            // another list. autoPlayTrack takes precedence, and both flags end up cleared.
            if (autoPlayTrack >= 0) {
                final boolean isAlreadyPlaying = playlist.matches(audioService.getPlaylist());
                final boolean isStopped = audioService.isStopped();
                if (isStopped 
                        || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                final boolean isAlreadyPlaying = playlist.matches(audioService.getPlaylist());
                final boolean isStopped = audioService.isStopped();
                if (isStopped 
                        || (audioService.isPaused() && !isAlreadyPlaying)) {
                    playTrack(0);
                }
            }
            else {
                // No auto-play was pending, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Preference file that holds the repeat and shuffle choices.
     */
    private SharedPreferences getAudioPreferences() {
        final String prefsKey = "com.mivorio.dev516441.app520548.AudioActivity";
        return getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
    }

    private ShuffleMode getPlaylistMode() {
        // The local is fixed to SEQUENTIAL, so that is the mode callers get.
        final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                return ShuffleMode.SEQUENTIAL;
            }
        }
        else {
            return shuffleMode;
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so the saved index is not shared with
        // other screens; 0 is used when nothing has been saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = 0;
            pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example an empty list, is
            // stored as 0.
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();                    
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                firstItemPosition = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", firstItemPosition);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are written
                        // alongside the scroll index. commit writes synchronously before
                        // returning.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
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

        // Saved on every pause so the scroll position survives leaving the screen.
        saveListPosition();

        wasRetained = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a non-null pending item is written, so its absence on restore means no fetch was in
        // flight.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Reads the live scroll offset only while the dialog is showing; otherwise the last known
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);        
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
                    
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
                
    /**
     * True only when both exist and the service's playlist matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        else {
            return false;
        }
    }

    @Override
    public void onClick(final View view)
    {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        // Play hands this playlist to the service and starts the current track. With no playlist,
        // index 0 is sent.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                actionIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", index);
                actionIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                startService(actionIntent);
                final String analyticsName = getAnalyticsEventName();
                final String analyticsType = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // Previous and next go to the service when it is playing this list; otherwise they
            // only move the local selection and redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                final Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
            else if (playlist != null) {                            
                playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                final CharSequence msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }                    
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
            else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                final CharSequence msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles shuffle based on the playlist's mode, or on getPlaylistMode when there is no
            // playlist.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each
            // new mode; a null mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));    
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private static String getAnalyticsEventName() 
    { 
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackClick(int trackIndex) 
    {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        final String analyticsName = getAnalyticsEventName();
        final String analyticsType = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int i) 
    {
        // Entries are added only for a valid index. The item id is the track index, so
        // onContextItemSelected gets the track back through getItemId, and the group id (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 info) selects the action.
        if (playlist != null && playlist.isValidIndex(i)) {
            final AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, because setAsRingtone refuses the ringtone
            // type without it.
            if (ringtoneAllowed && hasTelephony()) 
            {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) 
            {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) 
            {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) 
            {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }        
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) 
    {
        final int id = item.getItemId();
        // An id of -1 carries no track, so the item goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Cases that need the cache service but do not have it build an intent here; it is started
        // once after the switch.
        Intent intent = null;
        switch (item.getGroupId()) {
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Falls back to a line naming the app when the description is empty.
                            String contentText = describeTrack(audioItem);
                            if (contentText.length() == 0) {
                                contentText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                        }
                        else {
                            final String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        final String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }       
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Records the item and shows dialog 3, whose preparation starts the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Each ring type first needs the write-settings permission; without it the
                // settings screen is requested, and onActivityResult resumes the request.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) 
                {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    // Downloads the track and plays it when the download finishes. The play intent
                    // names the track, the playlist id and a PendingIntent that reloads the
                    // playlist file, so the service can find the track even if it lacks this
                    // playlist.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the play
                        // and load intents stay separate.
                        final int requestCode = RequestCodes.next();
                        final Playlist plist = playlist;
                        final String title = audioItem.title;

                        final Intent playIntent 
                            = new Intent("com.mivorio.dev516441.app520548.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_ID", plist.id);
                        }
                        final String svcName = Radio134885_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_MANAGER_PREFIX", svcName);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app520548.extra.TITLE", title);
                        }
                        Intent managerIntent 
                            = Radio134885_PlaylistManager.createLoadIntent(this, "Radio134885_playlist.json");
                        final PendingIntent loadAudioPendingIntent 
                            = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                        playIntent.putExtra("com.mivorio.dev516441.app520548.extra.PLAYLIST_LOAD_INTENT", loadAudioPendingIntent);

                        final PendingIntent pendingPlayIntent 
                            = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set carries the same play
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY_INTENT", pendingPlayIntent);    
                                startService(downloadIntent);
                            }
                            final String analyticsName = getAnalyticsEventName();
                            final String analyticsType = getActivityTitleForAnalytics();
                        }
                        else {
                            final String msg = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }                                   
                    }
                }
                break;

            case 12:
                if (playlist != null) {        
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a download without auto-play, either directly or through an
                        // intent started after the switch.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.AUTOPLAY", false);
                        }
                        else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                final String analyticsName = getAnalyticsEventName();
                final String analyticsType = getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            case 18:
                // Rewinds the current track in the service, and resets the saved cache progress
                // for that URI so the row redraws from zero.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }               
                }
                break;

            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletes the cached file, directly or through a DELETE intent started
                        // after the switch.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app520548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app520548.extra.FROM_URI", audioItem.uri);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (intent != null) {
            startService(intent); 
        }
        return true;
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only while this playlist is the one playing; any other state
        // shows play.
        final boolean playing = isPlaying && isPlayingThisPlaylist();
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
     * The track index must be valid for the adapter, which returns null otherwise, and nothing
     * happens without both an item and a service. The play intent is also reused to bind when the
     * service is not bound yet.
     */
    private void playTrack(int trackIndex) 
    {
        if (playlist != null) 
        {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) 
                ? adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app520548.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes updateNowPlaying, or the next bind, write the new
            // track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Records the pending request, then either runs it at once (permission held) or asks for
     * WRITE_EXTERNAL_STORAGE, showing the rationale dialog first when the platform says to. The
     * answer arrives in onRequestPermissionsResult under the same code 1 to 3.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) 
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                final DialogInterface.OnClickListener listener = 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: 
                            {
                                ActivityCompat.requestPermissions(Radio134885.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: 
                            {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        }
                    }
                };
            
                final DialogInterface.OnCancelListener cancelListener = 
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                };
                
                final String description 
                        = getString(R.string.file_save_permission_request);
                showConfirmDialog(description,
                        listener, 
                        cancelListener);
            }
            else {                                
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {                                
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after a direct set, so a later activity result cannot repeat it.
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                final String[] permissions,
                final int[] grantResults) 
    {
        // Uses the stored pendingRequestExtra as the track index, and clears the pending pair
        // whatever the outcome.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) 
                {
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) 
                {
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) 
                {
                    setAsRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    private boolean isNewLastBad(final String uri) {
        // True for any non-null URI other than the last bad one; a null URI is never fetched.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean hasCachedFile(final String fileName) {
        // Needs the cache service to resolve the path; an empty or missing name counts as absent.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Called by the info listeners, possibly off the main thread, so the dialog work is posted to
     * handler. It clears the task and the pending item first, so saved state no longer records a
     * fetch in flight.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) 
    {            
        infoTask = null;                
        pendingTrackInfoItem = null;

        if (handler != null) {
            final Runnable infoRunnable = new Runnable() 
            {
                @Override
                public void run() 
                {
                    // The spinner is removed before dialog 2 is shown.
                    removeDialog(3);

                    String trackInfoStatus = "";            

                    // Empty metadata is detected by identity with TrackMetadata.empty(). Real
                    // metadata adds the song title under the item title, separated by a blank
                    // line, plus a status block: online or offline, current and unique listeners,
                    // peak, max and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0)
                                ? item.title + newline + newline + metadata.getSongTitle()
                                : item.title;
                        final String statusTitle;
                        if (metadata.status != 0) {
                            statusTitle = getString(R.string.metadata_status_online);
                        }
                        else {
                            statusTitle = getString(R.string.metadata_status_offline);
                        }
                        final StringBuilder sb = new StringBuilder();
                        sb.append(statusTitle);
                        sb.append(newline);
                        final String listenerText = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        sb.append(listenerText);
                        sb.append(newline);
                        final String peakText = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        sb.append(peakText);
                        sb.append(newline);
                        final String maxText = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        sb.append(maxText);
                        sb.append(newline);
                        final String bitrateText = getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        sb.append(bitrateText);
                        trackInfoStatus = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    
                    trackInfoShoutcast = trackInfoStatus;
                    // The artist, album and year sections stay hidden for this dialog because they
                    // are set empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewLastBad(item.uri);
                }
            };
            handler.post(infoRunnable);
        }
    }

    private void setAsRingtone(final int trackIndex, final int ringtoneType) 
    {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type only. Each failure toasts a message, and
        // success hands the item and folder to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem =
                        playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final CharSequence msg = 
                                getString(R.string.unable_to_set_live_stream, 
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app520548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } 
                    else {
                        final CharSequence msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    final String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                final String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final CharSequence msg = 
                    getString(R.string.unable_to_set_no_external_storage, 
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String timeText) 
    {
        // Looked up lazily, since the view can be missing until the controls are inflated.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
                  
    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult then checks canWriteSettings again.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackIndex;
        final DialogInterface.OnClickListener listener = 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent;
                        Uri uri;
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        uri = Uri.parse("package:com.mivorio.dev516441.app520548");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: 
                    {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = 
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        };
        final String description = getString(R.string.write_settings_permission_request);
        showConfirmDialog(description, listener, cancelListener);
    }

    /**
     * Applies the mode to the service and the playlist and stores it under "REPEAT_MODE". The
     * toast appears only when a message is given, which the menu paths do not do.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String msg) 
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
                
    /**
     * Updates both the local playlist and the service's copy, since they may be different objects,
     * and stores the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String msg) 
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(final String msg) 
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                final int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) 
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateNowPlaying() {
        // Refreshes only when the service plays this list. The title is written only when the
        // title view has been cleared, so a broadcast text set since then is not overwritten; a
        // position of -1 shows "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single ticker even when this runs
                        // repeatedly.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the time, and the seek bar when it exists, then re-posts itself after one second for
     * as long as the service reports playing; the first post comes from updateNowPlaying.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        // A position of -1 is passed to the seek bar as is, while the label shows
                        // "0:00".
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void savePlaylist() 
    {
        final String action = 
                "com.mivorio.dev516441.app520548.Radio134885.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Radio134885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app520548.PlaylistManager.extra.FILENAME", "Radio134885_playlist.json");
        // The list is handed over through the manager's static slot before the service starts, so
        // the SAVE request finds it there.
        Radio134885_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
            
    private String getRingtoneTypeName(final int ringtoneType) {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                // Only the three RingtoneManager types used in this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(stringId);
    }
                
    private void showRefreshProgress() {
        boolean start = true;
        // Expands the refresh item's action view when the menu exists; otherwise progressWanted
        // makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        progressWanted = start;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag stops a later menu rebuild from restarting the spinner.
        progressWanted = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        if (tm == null) {
            hasTelephony = true;
        }
        else {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }
        return hasTelephony;
    }

    /**
     * Builds the share text as the title with album, artist and year in brackets, followed by the
     * URI for remote items. Example: title "Song", album "A", artist "B", no year, remote URI "u"
     * gives "Song (A, B) u". With no title the URI alone is used, and the result is always wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) 
    {
        String shareTitle = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                // Holds the item's year, which fills the third bracketed slot.
                final String shoutcast = audioItem.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                shareTitle = itemTitle;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    shareTitle = itemTitle + " (";
                    if (hasAlbum) {
                        shareTitle += album;
                        if (hasArtist) {
                            shareTitle += ", " + artist;
                        }
                        if (hasShoutcast) {
                            shareTitle += ", " + shoutcast;
                        }
                    }
                    else if (hasArtist) {
                        shareTitle += artist;
                        if (hasShoutcast) {
                            shareTitle += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast) {
                        shareTitle += shoutcast;
                    }
                    shareTitle += ")";
                }
                if (audioItem.isRemote()) 
                {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += audioItem.uri;
                }
            }
            else {
                final String itemName = audioItem.uri;
                if (itemName != null && itemName.length() > 0) {
                    shareTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareTitle);
    }
}
